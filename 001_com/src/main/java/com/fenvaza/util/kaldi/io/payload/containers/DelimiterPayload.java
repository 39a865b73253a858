/*
 * Wraps a body that ends at a delimiter, with its sizes computed lazily by its parser. The raw
 * stream runs through the delimiter, and openRawBodyStream cuts it at bodySize so the contained
 * parser sees only the body.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.io.SubPortionInputStream;
import com.fenvaza.util.kaldi.io.payload.AbstractPayload;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;

import java.io.InputStream;

/**
 * The body runs up to a delimiter and there is no header, so fullStreamSize is the body length
 * plus the delimiter that ends it (none after the last body).
 */
public class DelimiterPayload <T extends Payload> extends ContainerPayloadBase<T> {	
	ObjectObtainer<DelimiterPayloadSizeInfo> sizeInfo;
	
	public static class DelimiterPayloadSizeInfo extends AbstractPayload.PayloadSizeInfo {
		final public long bodySize ;
		public DelimiterPayloadSizeInfo( long bodySize, long delimiterSize ) {
			// For a 100-byte body ended by a 2-byte delimiter, fullStreamSize is 102; for the last
			// body, with delimiterSize 0, it is 100.
			super( bodySize + delimiterSize ) ;
			this.bodySize = bodySize ;
		}
	}
	
	public DelimiterPayload( ObjectObtainer<InputStream> dataStream, ObjectObtainer<DelimiterPayloadSizeInfo> sizeInfo,
			PayloadParser<T> containedPayloadParser ) {
		super( dataStream, sizeInfo, containedPayloadParser ) ;
		this.sizeInfo = sizeInfo;
	}
	
	protected String getHeader() throws Exception {
		// The empty header fits a layout in which the body starts at the first byte.
		return "" ;
	}	
	
	public InputStream openRawBodyStream() throws Exception {
		final InputStream in = openRawStream();
		return new SubPortionInputStream( in, sizeInfo.obtain().bodySize );
	}
	 @Override
	public T getPayload() throws Exception {
		return containedPayloadParser.parse( new ObjectObtainer<InputStream>() {
			@Override
			public InputStream obtain() throws Exception {
				return DelimiterPayload.this.openRawBodyStream() ;
			}
		}, null ) ;
	}
}
