/*
 * Sets up header checking for a "KeY_<digits>:" prefix and builds an EncryptedPayload over the
 * data stream with the given decryption source.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.crypto.StreamEncryption;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.RunWithObject;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncryptedPayloadParser <F extends Payload> extends ContainerPayloadParserBase<F, EncryptedPayload<F>>{
		
	private final static Pattern headerPattern = Pattern.compile( "^KeY_(\\d+)$" ) ;
	/**
	 * Passed unchanged to each payload this parser builds.
	 */
	private RunWithObject<StreamEncryption> decrypto ;
	public EncryptedPayloadParser( RunWithObject<StreamEncryption> decrypto, PayloadParser<F> containedPayloadParser ) {
		super( headerPattern, (byte)':', containedPayloadParser ) ;
		this.decrypto = decrypto ;
	}	
	
	@Override
	protected EncryptedPayload<F> doParse(ObjectObtainer<InputStream> in, ObjectObtainer<ObjectPair<Integer, Matcher>> headerSource,
			SizeReceiver receiver) throws Exception {
		// headerSource and receiver are not used, so the header is never read here and the payload
		// receives the stream from its first byte.
		return new EncryptedPayload<F>( in, null, decrypto, containedPayloadParser ) ;
	}
}
