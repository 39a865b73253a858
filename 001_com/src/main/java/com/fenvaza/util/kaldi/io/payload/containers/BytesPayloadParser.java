/*
 * Parses a "fIlE_<digits>:" record header and builds a BytesPayload limited to its header plus
 * body bytes. The sizes come from a lazily computed, cached object that reads the header through
 * the base class on first use. When a SizeReceiver is given, it forces that read at once.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.io.SubPortionInputStream;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BytesPayloadParser <T extends Payload> extends ContainerPayloadParserBase<T, BytesPayload<T>> {
	private static final Pattern headerPattern = Pattern.compile( "^" + BytesPayload.FIELD_FILE + "(\\d+)$" ) ;
		
	public BytesPayloadParser( PayloadParser<T> pp ) {
		super( headerPattern, BytesPayload.FIELD_SEPARATOR, pp ) ;
	}	
	
	@Override
	protected BytesPayload<T> doParse( final ObjectObtainer<InputStream> dataStream,
			final ObjectObtainer<ObjectPair<Integer, Matcher>> headerSource, SizeReceiver receiver ) throws Exception {		
		final ObjectObtainer<BytesPayload.BytesPayloadSizeInfo> payloadSize = new ObjectObtainer<BytesPayload.BytesPayloadSizeInfo>() {
			private BytesPayload.BytesPayloadSizeInfo obtained ;
			@Override public BytesPayload.BytesPayloadSizeInfo obtain() throws Exception {
				if ( obtained == null ) {
					final ObjectPair<Integer, Matcher> headerInfo = headerSource.obtain() ;
					// The digits in group 1 are the body length, and a value beyond the range of
					// long throws NumberFormatException. headerInfo.o1 is the header length with
					// its ':' included.
					final long bodySize = Long.parseLong( headerInfo.o2.group( 1 ) ) ;
					obtained = new BytesPayload.BytesPayloadSizeInfo( headerInfo.o1, bodySize ) ;
				}
				return obtained ;					
			}			
		} ;
		if ( receiver != null ) {
			receiver.onPayloadSizeKnow( payloadSize.obtain().fullStreamSize ) ;
		}
				
		return new BytesPayload<T>( new ObjectObtainer<InputStream>() {
			@Override public InputStream obtain() throws Exception {
				final InputStream in = dataStream.obtain() ;
				// Limits each opened stream to header plus body, so reading this record never runs
				// into the next one.
				return new SubPortionInputStream( in, payloadSize.obtain().fullStreamSize ) ;
			}
		}, payloadSize, containedPayloadParser ) ;			
	}
}
