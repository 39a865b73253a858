/*
 * Models a record laid out as the text header "fIlE_<bodySize>:" followed by bodySize body bytes,
 * with its sizes supplied lazily by its parser. The contained payload is parsed from the body
 * alone: openRawBodyStream skips the header bytes of the raw stream before handing it over.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.payload.AbstractPayload;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;

import java.io.InputStream;

public class BytesPayload <T extends Payload> extends ContainerPayloadBase<T> {	
	public static final String FIELD_FILE = "fIlE_" ;
	public static final byte FIELD_SEPARATOR = ':';
	public static final byte[] FIELD_FILE_BYTES = FIELD_FILE.getBytes();
	private static final String FIELD_SEPARATOR_STR = ":" ;
	ObjectObtainer<BytesPayloadSizeInfo> sizeInfo;
	
	/**
	 * fullStreamSize is header plus body, so for header "fIlE_1234:" (10 bytes) and a 1234-byte
	 * body it is 1244.
	 */
	public static class BytesPayloadSizeInfo extends AbstractPayload.PayloadSizeInfo {
		final public long headerSize ;
		final public long bodySize ;
		public BytesPayloadSizeInfo( long headerSize, long bodySize ) {
			super( headerSize + bodySize ) ;
			this.headerSize = headerSize ;
			this.bodySize = bodySize ;
		}
	}
	
	public BytesPayload( ObjectObtainer<InputStream> dataStream, ObjectObtainer<BytesPayloadSizeInfo> sizeInfo,
			PayloadParser<T> containedPayloadParser ) {
		super( dataStream, sizeInfo, containedPayloadParser ) ;
		// Kept with its concrete type so that headerSize and bodySize can be read; the base class
		// takes it only as a wildcard type.
		this.sizeInfo = sizeInfo;
	}
	protected String getHeader() throws Exception {
		// Yields the shape that BytesPayloadParser's pattern and separator accept, e.g.
		// "fIlE_1234:".
		return FIELD_FILE + sizeInfo.obtain().bodySize + FIELD_SEPARATOR_STR  ;
	}
	public InputStream openRawBodyStream() throws Exception {
		final InputStream in = openRawStream();
		PCNGUtil.skip( in, sizeInfo.obtain().headerSize );
		return in ;
	}
	 @Override
	public T getPayload() throws Exception {
		return containedPayloadParser.parse( new ObjectObtainer<InputStream>() {
			@Override
			public InputStream obtain() throws Exception {
				return BytesPayload.this.openRawBodyStream() ;
			}
		}, null ) ;
	}
}
