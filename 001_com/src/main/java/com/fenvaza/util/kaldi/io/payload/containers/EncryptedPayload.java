/*
 * Holds an encrypted body and exposes the decrypted inner payload. Decryption runs through the
 * supplied RunWithObject, which lends a StreamEncryption to a callback that reads the whole raw
 * stream. The result is cached in memory, so the contained parser can reopen it any number of
 * times.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.crypto.StreamEncryption;
import com.fenvaza.util.CallBack2;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.RunWithObject;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptedPayload <T extends Payload> extends ContainerPayloadBase<T> {
	
	private RunWithObject<StreamEncryption> decrypto ;
	private byte decryptedBytes[] ;
	public EncryptedPayload( ObjectObtainer<InputStream> bodyStream, Long bodySize, RunWithObject<StreamEncryption> decrypto, PayloadParser<T> containedPayloadParser ) {
		super( bodyStream, null, containedPayloadParser ) ;
		this.decrypto = decrypto ;
	}
	@Override
	public T getPayload() throws Exception {		
		return containedPayloadParser.parse( new ObjectObtainer<InputStream>() {
			@Override
			public InputStream obtain() throws Exception {
				return EncryptedPayload.this.openDecryptedStream() ;
			}
		}, null ) ;	
	}
	
	/**
	 * Decrypts on the first call only. Later calls, and every stream from openDecryptedStream,
	 * share this array.
	 */
	private byte[] getCachedDecryptedBytes() throws Exception {
		if ( decryptedBytes == null ) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
			getDecryptedBytes( baos ) ;
			return decryptedBytes = baos.toByteArray() ;
		}
		return decryptedBytes ;
	}
	
	private InputStream openDecryptedStream() throws Exception {
		return new ByteArrayInputStream( getCachedDecryptedBytes() ) ;
	}
	
	/**
	 * Writes the decrypted bytes straight to os without caching them and without closing it; only
	 * the raw input stream is closed.
	 */
	public void getDecryptedBytes( final OutputStream os ) throws Exception {
		decrypto.runWith( new CallBack2<StreamEncryption>() {
			@Override public void onCallBack(StreamEncryption encryption ) throws Exception {							
				final InputStream raw = EncryptedPayload.this.openRawStream() ;
				try {
					encryption.decrpyt( raw, os ) ;
				} finally {
					raw.close() ;
				}
			}
		}) ;
	}
}
