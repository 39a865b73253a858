package com.fenvaza.util.kaldi.io.payload.transformers;

import com.fenvaza.crypto.StreamEncryption;
import com.fenvaza.util.CommandLineUtil;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.DataTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Wraps a StreamEncryption in decrypt mode so that each payload is turned into its plain bytes.
 */
public class DecryptingPayloadTransformer implements DataTransformer {
	
	private StreamEncryption decrypto;

	
	public DecryptingPayloadTransformer(final String keyData) throws Exception {
		super();
		final InputStream in  = CommandLineUtil.open4Read(keyData, "Key Data: ");
		try {
			decrypto =  new StreamEncryption();
			// Only the first line of the key source is passed to initDecrypt.
			decrypto.initDecrypt(PCNGUtil.readLine(in));
		} finally {
			if (in != null && in != System.in) {
				in.close();
			}
		}
	}
	
	public DecryptingPayloadTransformer(StreamEncryption decrypto) {
		super();
		this.decrypto = decrypto;
	}

	@Override
	public InputStream transform(final InputStream payload) throws Exception {
		// The whole decrypted payload is held in memory before being returned.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decrypto.decrpyt(payload, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
