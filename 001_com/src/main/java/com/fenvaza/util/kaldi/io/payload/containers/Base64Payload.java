/*
 * Wraps a payload whose bytes are Base64 text: the raw stream is read whole, decoded once and kept
 * in memory. Both openRawStream and the contained parser see the decoded bytes, not the encoded
 * text. getPayload gives the contained parser an obtainer that opens a fresh stream over the
 * cached bytes on each call.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.RawBytesPayload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.xmlbeans.impl.util.Base64;

public class Base64Payload <T extends Payload> extends RawBytesPayload implements ContainerPayload<T> {
	protected final PayloadParser<T> containedPayloadParser ;
	private byte[] decodedContent ;
    public Base64Payload( ObjectObtainer<InputStream> bodyStream, Long bodySize, PayloadParser<T> containedPayloadParser ) {
    	super( bodyStream, bodySize ) ;
    	this.containedPayloadParser = containedPayloadParser ;   
    }
	/**
	 * The first call drains the superclass raw stream, which still yields the encoded text, and
	 * decodes it; later calls return the same array.
	 */
	private byte[] getBase64DecodedContent() throws Exception {
		if ( decodedContent == null ) {
			final InputStream in = super.openRawStream() ;
			final byte encoded[] = PCNGUtil.readAll( in ) ;
			decodedContent = Base64.decode( encoded ) ;				
		}
		return decodedContent ;
	}
	@Override public InputStream openRawStream() throws Exception {
		return new ByteArrayInputStream( getBase64DecodedContent() ) ;
	}
	
	@Override
	public T getPayload() throws Exception{
		return containedPayloadParser.parse(new ObjectObtainer<InputStream>() {
			@Override public InputStream obtain() throws Exception {
				return Base64Payload.this.openRawStream() ;
			}
		}, null) ;
	}
}
