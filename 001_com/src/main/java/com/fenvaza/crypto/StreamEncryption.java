/*
 * Hybrid-encrypts a stream. Each encrpyt call generates a fresh AES key, writes that key
 * RSA-encrypted behind a "KeY_<length>:" header, then streams the data through AES under it.
 * decrpyt reads the header, recovers the AES key with the private key and decrypts the rest. An
 * init method must run first, since only it sets the RSA cipher's mode and key; the AES cipher is
 * re-initialised on every call. Both ciphers are instance fields shared by all calls on one
 * instance, and clone yields a separately initialised copy.
 */
package com.fenvaza.crypto;

import com.fenvaza.util.Base64;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.closers.CloseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an arbitrary data stream using AES, with the AES key encrypted by RSA
 * using a public/private key pair (ssh files)
 * 
 * Encrypt:
 * 
 * 	se.initEncrypt(...);
 * 	se.encrpyt(in, out);
 * 
 * Decrypt:
 * 
 * 	se.initDecrypt(...);
 *  se.decrpyt(in, out);
 *  
 * Run main without arguments for usage examples. 
 *  
 */
public class StreamEncryption {
	
	/**
	 * Each message gets a new key of this many bits. decrpyt sizes its key buffer as this divided
	 * by 8, so 256 gives 32 bytes, and both sides must agree on the value.
	 */
	public static final int AES_Key_Size = 256;
	private static final String ENC_AES = "AES";
	/**
	 * The stream starts with KEY_FIELD, the encrypted key's byte count in decimal, then the
	 * separator byte; for example "KeY_256:" precedes a 256-byte RSA block.
	 */
	public static final String KEY_FIELD = "KeY_";
	public static final String KEY_SEPARATOR_STR=":";
	public static final byte KEY_SEPARATOR = (byte) ':';
	
	/**
	 * Collects the streams main opens so its finally block can close them together.
	 */
	CloseHelper closer = new CloseHelper();
	
	private SSHRSACrypto sshRSA = new SSHRSACrypto();
	
	/**
	 * Both ciphers are created here, which is why the constructor declares Exception; pkCipher
	 * gets its mode and key only from initEncrypt or initDecrypt.
	 */
	private Cipher pkCipher = Cipher.getInstance("RSA");
	private Cipher aesCipher = Cipher.getInstance(ENC_AES);

	private PrivateKey privateKey;
	private PublicKey pubKey;
	
	public StreamEncryption() throws Exception {
	}
	
	/**
	 * Builds a fresh instance with its own ciphers. It is set up for decrypting when a private key
	 * was set, otherwise for encrypting with the stored public key; checked exceptions are
	 * rethrown unchecked.
	 */
	@Override
	public StreamEncryption clone()
	{
		try
		{
			StreamEncryption se = new StreamEncryption();
			if(privateKey!=null){
				se.initDecrypt(privateKey);
			}else{
				se.initEncrypt(pubKey);
			}
			return se;
		}catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads the public key from the class resource data_enc.pub, resolved relative to this class.
	 */
	public void initEncrypt() throws Exception {
		initEncrypt(sshRSA.slurpPublicKey(new String(PCNGUtil.readAll(getClass().getResourceAsStream("data_enc.pub")))));
	}
	
	public void initEncrypt(File pubKeyFile) throws Exception {
		initEncrypt(sshRSA.slurpPublicKey(PCNGUtil.readAll(pubKeyFile)));
	}
	
	/**
	 * Key data given as a string is Base64-decoded before being read as a public key.
	 */
	public void initEncrypt(String pubKeyData) throws Exception {
		initEncrypt(Base64.decode(pubKeyData));
	}
	
	public void initEncrypt(byte[] pubKeyData) throws Exception {
		initEncrypt(sshRSA.readPublicKey(pubKeyData));
	}	
	
	/**
	 * Every public-key overload ends here; it keeps the key for clone and puts pkCipher into
	 * encrypt mode.
	 */
	public void initEncrypt(PublicKey pubKey) throws Exception {
		this.pubKey = pubKey;
		pkCipher.init(Cipher.ENCRYPT_MODE, this.pubKey);	
	}
	
	public byte[] encrpyt(byte[] clear) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		encrpyt(new ByteArrayInputStream(clear), baos);
		return baos.toByteArray();
	}
	
	public void encrpyt(InputStream in, OutputStream out) throws Exception {
		// generate key used  for this particular message
		KeyGenerator kgen = KeyGenerator.getInstance(ENC_AES);
		kgen.init(AES_Key_Size); 
		SecretKey key = kgen.generateKey();
		// The raw key bytes are RSA-encrypted for the header and also reused below to build the
		// AES key spec.
		byte[] aesKey = key.getEncoded();
		
		// Encrypt AES key to readable buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CipherOutputStream os = new CipherOutputStream(baos, pkCipher);;
		os.write(aesKey);
		// Closing finishes the RSA operation, so only after this does baos hold the whole
		// encrypted key whose length goes into the header.
		os.close();
		byte[] encryptedKey = baos.toByteArray();
		// KeY_<len>:<key material>
		out.write((KEY_FIELD+encryptedKey.length).getBytes());
		out.write(KEY_SEPARATOR);
		out.write(encryptedKey);
		
		// Encrypt the data with the AES key
		aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, ENC_AES));
		CipherOutputStream os1 = new CipherOutputStream(out, aesCipher);
		PCNGUtil.readAll(in,os1);
		// Closing flushes the final AES block to out and, as CipherOutputStream does, also closes
		// out itself.
		os1.close();
	}
	
	public void initDecrypt(File privKeyFile) throws Exception {
		initDecrypt(sshRSA.slurpPrivateKey(PCNGUtil.readAll(privKeyFile)));
	}
	
	/**
	 * Base64 text is decoded to bytes before being read as a private key.
	 */
	public void initDecrypt(String privKeyData) throws Exception {
		initDecrypt(Base64.decode(privKeyData));
	}
	
	public void initDecrypt(byte[] privKeyData) throws Exception {
		privateKey = sshRSA.readPrivateKey(privKeyData);
		
		initDecrypt(privateKey);
	}	
	
	/**
	 * Every private-key overload ends here; the stored key also makes clone produce a decrypting
	 * copy.
	 */
	public void initDecrypt(PrivateKey privateKey) throws Exception {
		this.privateKey = privateKey;
		
		pkCipher.init(Cipher.DECRYPT_MODE, privateKey);
	}
	
	public byte[] decrpyt(byte[] clear) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decrpyt(new ByteArrayInputStream(clear), baos);
		return baos.toByteArray();
	}	

	public void decrpyt(InputStream in, OutputStream out) throws Exception {		
		// read the KeY_<len> header up to the separator
		String keyLen = new String(PCNGUtil.readTill(in, KEY_SEPARATOR, 32L));
		// Rejects input that does not begin with the header written by encrpyt.
		if(!keyLen.startsWith(KEY_FIELD))
			throw new RuntimeException("Expecting "+KEY_FIELD);
		// What follows the prefix is the decimal key length; "KeY_256" leaves "256" and a 256-byte
		// buffer, while a non-numeric value makes parseInt throw.
		keyLen = keyLen.substring(KEY_FIELD.length());
		
		// read encrypted key buff
		byte[] encryptedAseKey = new byte[Integer.parseInt(keyLen)];
		PCNGUtil.readAll(in, encryptedAseKey);
		// Decrypt AES key for this message
		CipherInputStream is = new CipherInputStream(new ByteArrayInputStream(encryptedAseKey),pkCipher);
		// The RSA block decrypts to the raw AES key, which is AES_Key_Size/8 bytes long, as
		// encrpyt generated it.
		byte[] aesKey = new byte[AES_Key_Size/8];
		is.read(aesKey);
				
		// Decrypt data using AesKey
		aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, ENC_AES));
		CipherOutputStream os = new CipherOutputStream(out, aesCipher);
		// Everything after the encrypted key is AES ciphertext; closing os writes the last block
		// and closes out.
		PCNGUtil.readAll(in,os);
		os.close();
	}	
	
	/**
	 * Command line: optional -q suppresses the key prompt, then -e encrypts and any other flag
	 * decrypts, then a key file or "-" for Base64 key data typed on standard input, then optional
	 * input and output files that default to standard input and output.
	 */
	public static void main(String[] args) throws Exception {
		
		// Incomplete arguments
		if(args.length < 2) {
			System.err.println("Usage: java "+StreamEncryption.class.getName()+"-e/-d ssh-key-file <input> <output>");
			System.err.println("Encrypt: cat file | java "+StreamEncryption.class.getName()+" -e key.pub > file.enc");
			System.err.println("Decrypt: cat file.enc | java "+StreamEncryption.class.getName()+" -d key.priv > file");
			System.err.println("Decrypt, but read private key from console: java "+StreamEncryption.class.getName()+" -d - file.enc > file");
			System.exit(1);
		}		
		
		StreamEncryption se = new StreamEncryption();
		try{
			boolean quiet = false;
			if("-q".equals(args[0])){
				quiet = true;
				// Drops -q so the remaining arguments keep their expected positions.
				args = PCNGUtil.shift(args,1);
			}
			
			String keyData=null;
			File keyFile = null;
			if("-".equals(args[1])) {
				if(!quiet)
					System.err.print("Key data: ");
				keyData = PCNGUtil.readLine(System.in);
			} else 
				keyFile = new File(args[1]);
				
				
			InputStream in = System.in;
			OutputStream out = System.out;
			if(args.length > 2)
				in = new FileInputStream(args[2]);
			// Both streams are registered, the standard ones included, so the finally block closes
			// whichever are in use.
			se.closer.add(in);
			if(args.length > 3)
				out = new FileOutputStream(args[3]);
			se.closer.add(out);
			// Encrypt
			if("-e".equals(args[0])) {
				if(keyFile!=null)
					se.initEncrypt(keyFile);
				else
					se.initEncrypt(keyData);
				
				se.encrpyt(in, out);
				
			} else {
				if(keyFile!=null)
					se.initDecrypt(keyFile);
				else
					se.initDecrypt(keyData);
				
				se.decrpyt(in, out);
			}
			
		} finally {
			se.closer.close();
		}
	}
	
}
