package com.fenvaza.crypto;

import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.PCNGUtil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is another crypto util class that allows an upper layer caller just to encrypt and decrypt a field.
 * 
 * The caller passes in a 'key', which is used along with some random bytes to produce another key to encrypt
 * the clear text. The result is then additionally encrypted with the general cipher of {@link CryptoUtils}.
 * 
 * If the 'key' is lost the data could not be recovered. To be able to decrypt it, the process still needs to
 * have access to that same 'key' string, which is NOT stored.
 */
public class CryptoUtils2 {
	public static final String ENC_START = CryptoUtils.ENC_START;

	private static final String ENCRYPTED_FIELD_SEPARATOR = CryptoUtils.ENCRYPTED_FIELD_SEPARATOR;

	public static boolean isEnableMasterEncryption() {
		return false;
	}

	public static byte[] createSalt() {
		return createRandBytes(CryptoUtils.AES_IV_SIZE);
	}

	public static byte[] createRandBytes(int size) {
		SecureRandom random = new SecureRandom();
		byte bytes[] = new byte[size];
		random.nextBytes(bytes);
		return bytes;
	}

	public static String createKey(int size) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(size);
		SecretKey key = kgen.generateKey();
		byte[] aesKey = key.getEncoded();

		return PCNGUtil.bytesToHex(aesKey);
	}

	protected static Cipher createCipher(String keyStr, byte[] salt, byte[] ivBytes, int mode) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(keyStr.toCharArray(), salt, 512, CryptoUtils.AES_KEY_SIZE);
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// the AES cipher takes only a key of algorithm AES, not the PBKDF2 key itself
		SecretKey key = new SecretKeySpec(f.generateSecret(spec).getEncoded(), "AES");

		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

		c.init(mode, key, iv);

		return c;
	}

	public static String encryptCurrentTime(String keyStr) throws Exception {
		return encrypt(keyStr).get(System.currentTimeMillis() + "");
	}

	/**
	 * This method returns a special {@link ObjectCallBack} that would encrypt the clear string with a fresh salt
	 * and IV. The salt and IV are prepended in hex after {@link CryptoUtils2#ENC_START}, and the whole thing is
	 * then encrypted again with {@link CryptoUtils#generalEncrypt(String)}.
	 *
	 * @param keyStr
	 * @return
	 * @throws Exception
	 */
	public static ObjectCallBack<String, String> encrypt(String keyStr) throws Exception {
		byte[] salt = createSalt();
		byte[] iv = createSalt();
		Cipher c1 = createCipher(keyStr, salt, iv, Cipher.ENCRYPT_MODE);
		final String encLead = ENC_START + PCNGUtil.bytesToHex(salt) + ENCRYPTED_FIELD_SEPARATOR
				+ PCNGUtil.bytesToHex(iv) + ENCRYPTED_FIELD_SEPARATOR;

		return new ObjectCallBack<String, String>() {
			@Override
			public String get(String clear) throws Exception {
				clear = System.currentTimeMillis() + ENCRYPTED_FIELD_SEPARATOR + clear;
				byte[] bb = c1.doFinal(clear.getBytes());

				return CryptoUtils.getInstance().generalEncrypt(encLead + PCNGUtil.bytesToHex(bb));
			}
		};
	}

	public static String decrypt(String keyStr, String encrypted) throws Exception {
		encrypted = CryptoUtils.getInstance().generalDecrypt(encrypted);

		encrypted = encrypted.substring(ENC_START.length());

		String[] pp = encrypted.split(ENCRYPTED_FIELD_SEPARATOR);
		byte[] salt = PCNGUtil.hexToBytes(pp[0]);
		byte[] iv = PCNGUtil.hexToBytes(pp[1]);
		encrypted = pp[2];

		Cipher c1 = createCipher(keyStr, salt, iv, Cipher.DECRYPT_MODE);

		String clear = new String(c1.doFinal(PCNGUtil.hexToBytes(encrypted)));

		int i = clear.indexOf(ENCRYPTED_FIELD_SEPARATOR);
		return clear.substring(i + 1);
	}

	public static boolean isLikelyEncrypted(String s) {
		if (s == null)
			return false;

		return s.startsWith(ENC_START);
	}
}
