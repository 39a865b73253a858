package com.fenvaza.crypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * Reads RSA keys in the files ssh-keygen writes.
 * 
 * Public key: the line "ssh-rsa <base64> comment" of key.pub; the base64 part is the OpenSSH
 * key blob (string "ssh-rsa", mpint e, mpint n).
 * 
 * Private key: PEM, as made by "ssh-keygen -t rsa -m PEM" ("-----BEGIN RSA PRIVATE KEY-----",
 * PKCS#1), or "-----BEGIN PRIVATE KEY-----" (PKCS#8). The OpenSSH format that ssh-keygen writes
 * without -m PEM is not read; convert it with "ssh-keygen -p -m PEM -f key".
 */
public class SSHRSACrypto {

	private static final String SSH_RSA = "ssh-rsa";

	/**
	 * @param pubKeyText the text of an ssh public key file, or just its base64 blob.
	 */
	public PublicKey slurpPublicKey(String pubKeyText) throws Exception {
		String[] ss = pubKeyText.trim().split("\\s+");
		String blob = ss[0];
		if (SSH_RSA.equals(ss[0])) {
			if (ss.length < 2)
				throw new IllegalArgumentException("No key data after " + SSH_RSA);
			blob = ss[1];
		}
		return readPublicKey(Base64.getDecoder().decode(blob));
	}

	/**
	 * @param keyBlob the OpenSSH public key blob (decoded base64 of the key.pub line)
	 */
	public PublicKey readPublicKey(byte[] keyBlob) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(keyBlob));
		String type = new String(readSshString(in));
		if (!SSH_RSA.equals(type))
			throw new IllegalArgumentException("Not an " + SSH_RSA + " public key: " + type);
		BigInteger e = new BigInteger(readSshString(in));
		BigInteger n = new BigInteger(readSshString(in));
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
	}

	private static byte[] readSshString(DataInputStream in) throws Exception {
		int len = in.readInt();
		if (len < 0 || len > in.available())
			throw new IllegalArgumentException("Bad ssh key data, field length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	/**
	 * @param pemText the text of a PEM private key file
	 */
	public PrivateKey slurpPrivateKey(String pemText) throws Exception {
		if (pemText.contains("BEGIN OPENSSH PRIVATE KEY"))
			throw new IllegalArgumentException("OpenSSH private key format is not supported; convert the key with: ssh-keygen -p -m PEM -f <key>");
		StringBuilder body = new StringBuilder();
		for (String line : pemText.split("\r?\n")) {
			if (!line.startsWith("-----"))
				body.append(line.trim());
		}
		return readPrivateKey(Base64.getDecoder().decode(body.toString()));
	}

	/**
	 * @param der the DER bytes of a PKCS#1 RSA private key or of a PKCS#8 private key
	 */
	public PrivateKey readPrivateKey(byte[] der) throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		ByteBuffer bb = ByteBuffer.wrap(der);
		readDerHeader(bb, 0x30);
		readDerInteger(bb); // version
		if (bb.hasRemaining() && bb.get(bb.position()) == 0x30) {
			// PKCS#8: an AlgorithmIdentifier follows the version
			return kf.generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		// PKCS#1: n, e, d, p, q, d mod (p-1), d mod (q-1), q^-1 mod p
		BigInteger[] v = new BigInteger[8];
		for (int i = 0; i < v.length; i++)
			v[i] = readDerInteger(bb);
		return kf.generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
	}

	private static int readDerHeader(ByteBuffer bb, int tag) {
		int t = bb.get() & 0xff;
		if (t != tag)
			throw new IllegalArgumentException("Bad private key data, expecting DER tag " + tag + ", got " + t);
		int len = bb.get() & 0xff;
		if (len > 0x80) {
			int n = len - 0x80;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (bb.get() & 0xff);
		}
		return len;
	}

	private static BigInteger readDerInteger(ByteBuffer bb) {
		byte[] b = new byte[readDerHeader(bb, 0x02)];
		bb.get(b);
		return new BigInteger(b);
	}
}
