/*
 * Builds a DelimiterPayload whose extent is found by searching the data stream for a delimiter
 * string. The search runs once, on the first size request, in its own stream that is closed
 * afterwards. The payload then reads through streams obtained later, cut at the length that was
 * found.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.SubPortionInputStream;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;

import java.io.InputStream;
import java.util.regex.Matcher;

public class DelimiterPayloadParser <T extends Payload> extends ContainerPayloadParserBase<T, DelimiterPayload<T>> {
	private String delimiter ;
	private byte [] delimiterBytes ;
	public DelimiterPayloadParser( String delimiter, PayloadParser<T> pp ) {
		// The pattern is null, so no header is ever read and the separator value is never used.
		super( null, (byte) 32, pp ) ;
		this.delimiter = delimiter ;
	}
	
	@Override
	protected DelimiterPayload<T> doParse( final ObjectObtainer<InputStream> dataStream,
			ObjectObtainer<ObjectPair<Integer, Matcher>> headerInfo, SizeReceiver receiver ) throws Exception {
				
		// Searches the stream once for the delimiter on the first obtain and caches the length. A
		// negative search result means the body is everything the search read, with no delimiter.
		final ObjectObtainer<DelimiterPayload.DelimiterPayloadSizeInfo> payloadSize = new ObjectObtainer<DelimiterPayload.DelimiterPayloadSizeInfo>() {
			private DelimiterPayload.DelimiterPayloadSizeInfo obtained ;
			@Override public DelimiterPayload.DelimiterPayloadSizeInfo obtain() throws Exception {
				if ( obtained == null ) {					
					final ObjectHolder<Long> totalBytesRead = new ObjectHolder<Long>(0L) ;
					final InputStream searchIn = dataStream.obtain() ;
					final long size ;
					try {
						size = PCNGUtil.search( searchIn, getDelimiterBytes(), 0, totalBytesRead ) ;
					} finally {
						searchIn.close() ;
					}
					// If the search returns 3 for delimiter "||", bodySize is 3 and fullStreamSize
					// is 5. If it returns a negative value after 8 bytes were read, bodySize is 8
					// and fullStreamSize is 8.
					obtained = new DelimiterPayload.DelimiterPayloadSizeInfo( size >=0 ? size : totalBytesRead.value, size >=0 ? getDelimiterBytes().length : 0 ) ;
				}
				return obtained ;					
			}			
		} ;
		// When there is a receiver, the search runs now instead of on first stream use.
		if ( receiver != null ) {	
			receiver.onPayloadSizeKnow( payloadSize.obtain().fullStreamSize ) ;
		}		
			
		return new DelimiterPayload<T>( new ObjectObtainer<InputStream>() {
			@Override public InputStream obtain() throws Exception {
				final InputStream in = dataStream.obtain() ;
				// Cut after the delimiter; the body stream given to the contained parser stops before it.
				return new SubPortionInputStream( in, payloadSize.obtain().fullStreamSize ) ;
			}
		}, payloadSize, containedPayloadParser ) ;
	}
	
	/**
	 * Encoded once with the platform default charset and cached; the same bytes feed both the
	 * search and the delimiter length.
	 */
	private byte[] getDelimiterBytes() {
		if ( delimiterBytes == null ) {
			delimiterBytes = delimiter.getBytes() ;
		}		
		return delimiterBytes ;
	}
}
