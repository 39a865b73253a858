/*
 * Keeps the AES ciphers used to encrypt and decrypt strings: a rotating list of general keys, plus
 * cipher pairs registered under a purpose name. getInstance runs init once, which reads the config
 * and calls syncKeyExpiration. That call loads the key list from an encrypted file in the run
 * directory, drops or adds keys, rebuilds the ciphers, and is then repeated on a timer every
 * keyTTL/2. generalEncrypt always uses the newest general key and embeds a "ttl=<millis>," prefix,
 * optionally also adding a clear "<millis>." prefix. generalDecryptExt tries each general key in
 * turn until the text starts with that prefix, then checks the age against both timestamps.
 */
package com.fenvaza.crypto;

import com.fenvaza.util.Base64;
import com.fenvaza.util.DoubleCheckSynchronizer;
import com.fenvaza.util.Executable_WithReturn;
import com.fenvaza.util.JobRunner;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.TimerInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * This class provides a few utilities to handle crypto related matters
 */
public class CryptoUtils {
	private static final Logger logger = Logger.getLogger(CryptoUtils.class);

	/**
	 * The constant string that starts the encrypted messages. Anything that
	 * starts with this is assumed to be encrypted. PLEASE DO NOT CHANGE IT.
	 */
	public static final String ENC_START = "enc_";
	/**
	 * The prefix for indicating the creation timestamp of an encrypted data
	 */
	private static final String TTL_START = "ttl=";

	public static final int ITER = 20;
	public static final String RSA_KEY = "RSA";
	public static final String RSA = "RSA/ECB/PKCS1PADDING";
	public static final String AES_KEY = "AES";
	public static final String AES = "AES/OFB/PKCS5Padding";
	public static final String DIGEST = "SHA";
	public static final int RSA_KEY_SIZE = 2048;
	public static final int AES_KEY_SIZE = 256;
	public static final int AES_IV_SIZE = 16;
	public static final BigInteger RSAPublicExp = BigInteger.valueOf(65537L);
	/**
	 * Alphabet from which generateKey draws each character of a random key.
	 */
	public static final String KEY_CHARS = "01234567890ABCDEF";
	protected static final String ENCRYPTED_FIELD_SEPARATOR = ",";
	/**
	 * generalDecrypt(String, boolean) reads this property as its default maximum age in ms. The
	 * ".extra.time.in.ms" suffix gives the default extraAge for generalEncrypt, and
	 * disableExpireCheck overrides this property with "0".
	 */
	private static final String PROP_GENERAL_ENCRYPT_TTL = "general.encrypt.result.ttl";

	/**
	 * Matching encrypt and decrypt ciphers for one registered purpose; the hex-key constructor
	 * builds both from the same key with the "AES" transformation.
	 */
	protected static class MyCipherPair {
		private Cipher encryptCipher;
		private Cipher decryptCipher;

		public MyCipherPair(Cipher encryptCipher, Cipher decryptCipher) throws Exception {
			this.encryptCipher = encryptCipher;
			this.decryptCipher = decryptCipher;
		}

		public MyCipherPair(String secretInHexChar) throws Exception {
			SecretKeySpec skeySpec = new SecretKeySpec(PCNGUtil.hexToBytes(secretInHexChar), "AES");
			this.encryptCipher = Cipher.getInstance("AES");
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			this.decryptCipher = Cipher.getInstance("AES");
			this.decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);
		}

		public Cipher getEncryptCipher() {
			return encryptCipher;
		}

		public Cipher getDecryptCipher() {
			return decryptCipher;
		}
	}

	/**
	 * How many general keys are kept at once; init turns any configured value of zero or less into
	 * 1.
	 */
	private int numberOfKeys;
	/**
	 * Age in ms after which the oldest general key is dropped; half of it is also the period of
	 * the expiration timer.
	 */
	private long keyTTL;

	/**
	 * Ordered oldest first, so the last entry is the newest key; it stays null until the first
	 * sync finishes, which is what init tests.
	 */
	private ArrayList<Cipher> generalEncryptCiphers;
	/**
	 * Parallel to generalEncryptCiphers, with the same order and the same keys.
	 */
	private ArrayList<Cipher> generalDecryptCiphers;

	private Hashtable<String, MyCipherPair> otherCiphers = new Hashtable<>();

	/**
	 * Holds the key list, serialized and encrypted with the configured shared secret, so that
	 * several processes share the same keys.
	 */
	private File secretStorageFile;
	/**
	 * While this file exists another process is assumed to be syncing keys; createNewFile acts as
	 * the lock.
	 */
	private File secretStorageFileSyncFile;

	/**
	 * Created eagerly, but its keys are loaded only when getInstance calls init.
	 */
	private static CryptoUtils instance = new CryptoUtils();

	/**
	 * init is called each time, but it returns at once after the first successful load.
	 */
	public static CryptoUtils getInstance() {
		instance.init();

		return instance;
	}

	public static void setInstance(CryptoUtils cu) {
		PCNGUtil.warn("Exception like: Only do this for unit test!");
		instance = cu;
	}

	/**
	 * The fast null check skips the synchronizer once keys exist; need2Perform re-tests the same
	 * condition so that only one thread loads the keys.
	 */
	protected void init() {
		if (generalEncryptCiphers != null)
			return;

		DoubleCheckSynchronizer.getAnInstance().doDoubleCheck(this, new DoubleCheckSynchronizer.DoubleChecker() {
			@Override
			public boolean need2Perform() {
				return (generalEncryptCiphers == null);
			}

			@Override
			public void perform() throws Exception {
				try {
					numberOfKeys = PCNGConfig.getInstance().getConfigAsInt("general.encrypt.number.of.keys", 1);
					if (numberOfKeys <= 0) {
						numberOfKeys = 1;
					}

					// The default is 2 * 24 * 3600000 = 172,800,000 ms, i.e. two days.
					keyTTL = PCNGConfig.getInstance().getConfigAsLong("general.encrypt.key.ttl", 2 * 24 * 3600000L);
					secretStorageFile = new File(PCNGConfig.getInstance().getConfig("pcng.run.dir"), "pncg.secret");
					secretStorageFileSyncFile = new File(PCNGConfig.getInstance().getConfig("pcng.run.dir"),
							"pncg.secret.sync");

					syncKeyExpiration();

					// With the default TTL this runs once a day; each run drops at most the single
					// oldest key, so an expired key can survive up to half a TTL longer.
					TimerInterface.Util.getTimer().scheduleAtFixedRate(new java.util.TimerTask() {
						@Override
						public void run() {
							try {
								syncKeyExpiration();
							} catch (Exception ex) {
								PCNGUtil.warn("Problem with key expiration check", ex);
							}
						}
					}, keyTTL / 2, keyTTL / 2);
				} catch (Throwable ex) {
					// Any failure, including a failed first sync, leaves generalEncryptCiphers
					// null, so the next getInstance call tries again.
					throw new RuntimeException(ex);
				}
			}

		});
	}

	private void syncKeyExpiration() throws Exception {
		// There could be several processes (e.g. web ears and a job runner) that
		// could concurrently modify this state. We use a lock file as a cheap way
		// to sync though this may not utilize the file channels..
		boolean locked = false;
		// The lock is needed only when the key list is persisted. Each failed attempt waits a
		// random 5000 to 20000, and after the 12th failure the loop goes ahead anyway with locked
		// set.
		if (numberOfKeys > 1) {
			int count = 0;
			while (!(locked = secretStorageFileSyncFile.createNewFile())) {
				if (count > 10) {
					PCNGUtil.warn("Hmm, waited too long for the other process to release file lock of "
							+ secretStorageFileSyncFile.getAbsolutePath() + ". Ignore it and go ahead.");
					locked = true;
					break;
				}

				PCNGUtil.warn(secretStorageFileSyncFile.getAbsolutePath() + " still exist. Will wait until it's gone");
				count++;
				JobRunner.getInstance().sleepRandomLength(5000, 20000);
			}
		}

		try {
			logger.info("Checking key expiration for the target of " + numberOfKeys + " keys...");

			if (numberOfKeys > 1) {
				// A second attempt, in case the other process released the lock after the loop
				// gave up.
				locked |= secretStorageFileSyncFile.createNewFile();
			}

			ArrayList<SecretStorageItem> secretKeyItems = readSecretKeyItems(secretStorageFile);

			// A null list means the file exists but could not be decrypted or deserialized.
			// Starting over would orphan data encrypted with the stored random keys, so this case
			// is fatal when more than one key is kept.
			if (secretKeyItems == null) {
				// The stored keys could not be loaded. Only start with a brand new list when they are not kept.
				if (numberOfKeys > 1) {
					throw new RuntimeException("Unable to load the stored keys from " + secretStorageFile.getAbsolutePath());
				}
				secretKeyItems = new ArrayList<SecretStorageItem>();
			}

			ArrayList<Cipher> newEncryptCiphers = new ArrayList<>();
			ArrayList<Cipher> newDecryptCiphers = new ArrayList<>();

			if (secretKeyItems.size() > 0) {
				SecretStorageItem item = secretKeyItems.get(0);

				// Only the first (oldest) item is checked, so a run removes at most one expired
				// key.
				if ((System.currentTimeMillis() - item.getKeyCreatedAt()) > keyTTL) {
					logger.warn("Key item at index 0 is expired. Remove it.");
					secretKeyItems.remove(0);
				}
			}

			// With a single key nothing is persisted, so the list is rebuilt from scratch and its
			// only key is always the configured shared secret.
			if (numberOfKeys == 1) {
				logger.warn("Config has practically disabled key expiring. Clear all keys...");
				secretKeyItems.clear();
			}

			while (secretKeyItems.size() > numberOfKeys) {
				logger.warn("Too many keys. Remove the oldest.");
				secretKeyItems.remove(0);
			}

			// When the list is empty the loop adds only the shared-secret item and then breaks. A
			// fresh store with numberOfKeys = 3 therefore holds 1 key until the next timer run
			// adds 2 random ones.
			while (secretKeyItems.size() < numberOfKeys) {
				if (secretKeyItems.size() == 0) {
					logger.debug("THis is the first key item. Using the default key.");
					SecretStorageItem item = new SecretStorageItem(PCNGConfig.getInstance().getConfig("general.encrypt.shared.secret"));
					secretKeyItems.add(item);
					break;
				}

				logger.debug("This is key #" + secretKeyItems.size() + ". Generate random keys...");
				SecretStorageItem item = new SecretStorageItem(generateKey());
				secretKeyItems.add(item);
			}

			// Ciphers follow the list order, so the last one, which is the newest key, is the one
			// generalEncrypt uses.
			for (SecretStorageItem item : secretKeyItems) {
				SecretKeySpec skeySpec = new SecretKeySpec(PCNGUtil.hexToBytes(item.getKey()), "AES");

				Cipher c1 = Cipher.getInstance("AES");
				c1.init(Cipher.ENCRYPT_MODE, skeySpec);
				newEncryptCiphers.add(c1);

				Cipher c2 = Cipher.getInstance("AES");
				c2.init(Cipher.DECRYPT_MODE, skeySpec);
				newDecryptCiphers.add(c2);
			}

			// The decrypt list is replaced before the file is written and before the encrypt list.
			// A value encrypted with a new key therefore never meets a decrypt list that lacks
			// that key.
			this.generalDecryptCiphers = newDecryptCiphers;

			if (numberOfKeys > 1) {
				storeSecretKeyItems(secretKeyItems, secretStorageFile);
			}

			logger.debug("Finished checking the keys. There are now " + secretKeyItems.size() + " keys.");

			// We only set this here so that anything else (i.e. decryption) would fail until
			// the encryption key is ready. Decryption should always work as the non-default keys
			// never change.
			generalEncryptCiphers = newEncryptCiphers;
		} finally {
			// The lock file is removed only when this run counts itself as holding it.
			if (locked && secretStorageFileSyncFile.exists()) {
				if (!secretStorageFileSyncFile.delete()) {
					PCNGUtil.warn("Failed to delete " + secretStorageFileSyncFile.getAbsolutePath() + ". Maybe other process deleted it?");
				}
			}
		}
	}

	/**
	 * The key has as many hex characters as the configured shared secret. For example, 64
	 * characters become 32 bytes after hexToBytes, so random keys match the default key's length.
	 */
	private String generateKey() {
		String secret = PCNGConfig.getInstance().getConfig("general.encrypt.shared.secret");
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < secret.length(); i++) {
			int pos = random.nextInt(KEY_CHARS.length());
			sb.append(KEY_CHARS.charAt(pos));
		}

		return sb.toString();
	}

	/**
	 * Register a cipher for the given <code>purpose</code> using a shared secret from the config.
	 * 
	 * @param purpose
	 * @throws Exception
	 */
	@Deprecated
	public void registerCipher(String purpose) throws Exception {
		// The first registration for a purpose wins; later calls with the same purpose change
		// nothing.
		if (otherCiphers.containsKey(purpose)) {
			return;
		}

		// The hex key comes from a config property built from the purpose name.
		String key = PCNGConfig.getInstance().getConfig("quavibex.shared.scret." + purpose);
		MyCipherPair mcp = new MyCipherPair(key);
		otherCiphers.put(purpose, mcp);
	}

	/**
	 * Unlike the deprecated overload, this replaces any pair already registered for the purpose.
	 */
	public void registerCipher(String purpose, MyCipherPair cipherPair) throws Exception {
		otherCiphers.put(purpose, cipherPair);
	}

	/**
	 * A missing file yields an empty list. Any read, decrypt or decode failure is logged and
	 * yields null, which syncKeyExpiration handles separately.
	 */
	private ArrayList<SecretStorageItem> readSecretKeyItems(File f) throws Exception {
		if (!f.exists()) {
			return new ArrayList<SecretStorageItem>();
		}

		try {
			String secret = PCNGConfig.getInstance().getConfig("general.encrypt.shared.secret");

			SecretKeySpec skeySpec = new SecretKeySpec(PCNGUtil.hexToBytes(secret), "AES");

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			FileInputStream fis = new FileInputStream(f);
			byte[] bytes = PCNGUtil.readAll(fis);
			fis.close();

			synchronized (cipher) {
				bytes = cipher.doFinal(bytes);
			}

			return (ArrayList<SecretStorageItem>) Base64.decodeToObject(new String(bytes));
		} catch (Exception ex) {
			logger.warn(ex);
			return null;
		}
	}

	/**
	 * The reverse of readSecretKeyItems: it Base64-encodes the serialized list, encrypts it with
	 * the shared-secret key and overwrites the file.
	 */
	private void storeSecretKeyItems(ArrayList<SecretStorageItem> items, File f) throws Exception {
		String s = Base64.encodeObject(items);

		String secret = PCNGConfig.getInstance().getConfig("general.encrypt.shared.secret");

		SecretKeySpec skeySpec = new SecretKeySpec(PCNGUtil.hexToBytes(secret), "AES");

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		byte[] bytes;
		synchronized (cipher) {
			bytes = cipher.doFinal(s.getBytes());
		}

		FileOutputStream fos = new FileOutputStream(f);
		fos.write(bytes);
		fos.close();
	}

	private void initKeySet(int keyset, String secret) {

	}

	/**
	 * To encrypt an object, serialises it and then attempts to encrypt it with the given Cipher.
	 * @param obj
	 * @param cipher
	 * @return
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] encryptObject(Object obj, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {
		// Java-serializes the object and encrypts the bytes in one doFinal; on an IOException
		// during serialization it returns null.
		try {
			System.out.println("CryptoUtils.encryptObject");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(output);
			oos.writeObject(obj);
			byte objBytes[] = output.toByteArray();

			System.out.println("Encrypting an object that has " + objBytes.length + " bytes");
			System.out.println("Block Size of Cipher is " + cipher.getBlockSize() + " bytes");
			return cipher.doFinal(objBytes);
		} catch (IOException e) {
			System.out.println("Encryption Failed due to IO error (should never happen).");
			return null;
		}
	}

	/**
	 * Locks on the cipher because a Cipher keeps state between calls; returns null if the bytes
	 * cannot be read back as an object or its class is missing.
	 */
	public static Object decryptObject(byte[] object, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {
		try {
			byte decObject[];
			synchronized (cipher) {
				decObject = cipher.doFinal(object);
			}
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decObject));
			return ois.readObject();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Decryption failed due to IO Error (should never happen)");
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.out.println("Decryption Failed due to ClassNotFoundException.");
			return null;
		}
	}

	/**
	 * In the JCA, "SHA" is the SHA-1 digest; the string is converted with the platform default
	 * charset.
	 */
	public static byte[] generateHash(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance(DIGEST);
			return md.digest(s.getBytes());
		} catch (NoSuchAlgorithmException e) {
			System.out.println("No Such Algorithm!!!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encrypt the incoming String using a general cipher.
	 * 
	 * @param clear
	 * @return
	 */
	public String generalEncrypt(String clear) {
		return generalEncrypt(clear, null);
	}

	/**
	 * Encrypt the incoming String using a general cipher or a non-general one specified.
	 * 
	 * @param clear
	 * @param cipherName
	 *            specify the cipher by the purpose it was registered with via {@link CryptoUtils#registerCipher(String)}.
	 *            If it's <code>null</code> then we use the general cipher.
	 * @return
	 */
	public String generalEncrypt(String clear, String cipherName) {
		return generalEncrypt(clear, cipherName, true);
	}

	/**
	 * Encrypt the incoming String using a general cipher or a non-general one specified.
	 * 
	 * @param clear
	 * @param cipherName
	 *            specify the cipher by the purpose it was registered with via {@link CryptoUtils#registerCipher(String)}.
	 *            If it's <code>null</code> then we use the general cipher.
	 * @param need2TrackTime
	 *            whether to prepend the clear creation timestamp to the result. If <code>false</code> the result
	 *            only holds the hex encrypted data.
	 * 
	 * @return
	 */
	public String generalEncrypt(String clear, String cipherName, boolean need2TrackTime) {
		// extraAge defaults to the configured value, or 0 when the property is absent.
		return generalEncrypt(clear, cipherName, need2TrackTime, PCNGConfig.getInstance().getConfigAsLong(PROP_GENERAL_ENCRYPT_TTL + ".extra.time.in.ms", 0));
	}

	/**
	 * Trace: with now = 1000, extraAge = 0 and clear "abc", the encrypted text is "ttl=1000,abc"
	 * and the result is "1000.<hex>". A positive extraAge moves both timestamps forward, so the
	 * value passes maxage checks for longer.
	 */
	public String generalEncrypt(String clear, String cipherName, boolean need2TrackTime, long extraAge) {
		long now = System.currentTimeMillis();

		if (extraAge > 0)
			now += extraAge;

		byte[] bb;
		try {
			clear = TTL_START + now + ENCRYPTED_FIELD_SEPARATOR + clear;
			Cipher c;
			if (cipherName == null) {
				// The newest general key is always used for encryption.
				c = generalEncryptCiphers.get(generalEncryptCiphers.size() - 1);
			} else {
				// An unregistered cipherName fails here, and the catch below wraps the failure in
				// a RuntimeException.
				c = otherCiphers.get(cipherName).getEncryptCipher();
			}

			if (c == null) {
				throw new RuntimeException("Unable to obtain a cipher.");
			}

			// Ciphers are shared by all threads and are stateful, so each doFinal locks on its
			// cipher.
			synchronized (c) {
				bb = c.doFinal(clear.getBytes());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		String s = PCNGUtil.bytesToHex(bb);

		// The clear prefix carries the same now as the encrypted "ttl=" field, so
		// generalDecryptExt can reject a stale value before decrypting.
		if (need2TrackTime) {
			s = now + "." + s;
		}

		return s;
	}

	/**
	 * Try to do a generalDecrypt but if that fails, just return the incoming passed in {@code encrypted} value.
	 * 
	 * @param encrypted
	 * @return
	 */
	public String generalDecryptSafe(String encrypted) {
		// Any failure, including plaintext that was never encrypted, returns the input unchanged.
		try {
			return generalDecrypt(encrypted);
		} catch (Exception ex) {
			return encrypted;
		}
	}

	public String generalDecrypt(String encrypted) throws Exception {
		return generalDecrypt(encrypted, true);
	}

	public String generalDecrypt(String encrypted, boolean checkExpire) throws Exception {
		// When checkExpire is false, maxage is 0, which disables both age checks in
		// generalDecryptExt.
		return generalDecrypt(encrypted, checkExpire ? PCNGConfig.getInstance().getConfigAsLong(PROP_GENERAL_ENCRYPT_TTL) : 0, null);
	}

	public String generalDecrypt(String encrypted, long maxage) throws Exception {
		return generalDecrypt(encrypted, maxage, null);
	}

	public String generalDecrypt(String encrypted, long maxage, String cipherName) throws Exception {
		return generalDecrypt(encrypted, maxage, cipherName, false);
	}

	/**
	 * Discards the timestamps and returns only the clear text.
	 */
	public String generalDecrypt(String encrypted, long maxage, String cipherName, boolean allowNoClearTimeTracking) throws Exception {
		return generalDecryptExt(encrypted, maxage, cipherName, allowNoClearTimeTracking).clear;
	}

	/**
	 * Result of generalDecryptExt: the clear text plus the timestamps recovered from both
	 * prefixes.
	 */
	public static class EncryptedData {
		/**
		 * The decrypted data
		 */
		public String clear;
		/**
		 * When was it created?
		 */
		public long createdAt;
		/**
		 * The difference between the timestamp inside the encrypted data and the clear {@code createdAt}
		 * timestamp, when they don't match.
		 */
		public long extraAge;
	}

	/**
	 * The clear "<millis>." prefix is checked first, so an expired value is rejected without
	 * decrypting; the encrypted "ttl=" timestamp is checked afterwards as well.
	 */
	public EncryptedData generalDecryptExt(String encrypted, long maxage, String cipherName, boolean allowNoClearTimeTracking) throws Exception {
		EncryptedData ret = new EncryptedData();

		int index1 = encrypted.indexOf(".");
		// No dot, or a dot at position 0, means there is no clear timestamp; ret.createdAt then
		// stays 0.
		if (index1 <= 0) {
			if (!allowNoClearTimeTracking) {
				throw new RuntimeException("No clear encryptedAt timestamp.");
			}
		} else {
			long createdAtClear = ret.createdAt = Long.parseLong(encrypted.substring(0, index1));

			if (maxage > 0 && (System.currentTimeMillis() - createdAtClear) > maxage) {
				throw new RuntimeException("Encrypted result is too old");
			}

			encrypted = encrypted.substring(index1 + 1);
		}

		String clearTxt = null;

		Exception lastException = null;

		// Counts the keys that failed, only for the log and error messages.
		int index2 = 0;
		if (cipherName == null) {
			// Keys are tried oldest first. A wrong key either throws in doFinal or yields text
			// without the "ttl=" prefix, and both cases move on to the next key.
			for (Cipher c : generalDecryptCiphers) {
				try {
					// Reset on every attempt, so a success with a later key clears the failures of
					// earlier keys.
					lastException = null;

					synchronized (c) {
						clearTxt = new String(c.doFinal(PCNGUtil.hexToBytes(encrypted)));
					}

					if (!clearTxt.startsWith(TTL_START)) {
						throw new RuntimeException("Unexpected decrypted content with key " + index2);
					}

					logger.debug("Great, decrypted with key " + index2);
					break;
				} catch (Exception ex) {
					lastException = ex;
					index2++;
				}
			}
		} else {
			// A named cipher gets a single attempt, and its result is not checked for the "ttl="
			// prefix.
			byte[] encryptedBytes = PCNGUtil.hexToBytes(encrypted);

			Cipher c = otherCiphers.get(cipherName).getDecryptCipher();
			synchronized (c) {
				clearTxt = new String(c.doFinal(encryptedBytes));
			}

			logger.debug("Great, decrypted with cipher " + cipherName);
		}

		// Set only when every general key failed; the last failure becomes the cause.
		if (lastException != null) {
			throw new RuntimeException("Failed to decode the encrypted string: '" + encrypted + "'", lastException);
		}

		// Only the first comma ends the timestamp, so the clear text may itself contain commas.
		int index = clearTxt.indexOf(ENCRYPTED_FIELD_SEPARATOR);

		long createdAt = Long.parseLong(clearTxt.substring(TTL_START.length(), index));

		// This check uses the timestamp inside the ciphertext, so it still applies when the clear
		// prefix is absent or was edited.
		if (maxage > 0 && (System.currentTimeMillis() - createdAt) > maxage) {
			throw new RuntimeException("Encrypted result is too old");
		}

		// For example, a clear prefix 1000 with an inner 1500 gives extraAge 500. Without a clear
		// prefix, createdAt is 0 and extraAge equals the whole inner timestamp.
		if (createdAt != ret.createdAt) {
			ret.extraAge = (createdAt - ret.createdAt);
		}

		ret.clear = clearTxt.substring(index + 1);
		return ret;
	}

	public boolean isRegistered(String purpose) {
		return otherCiphers.containsKey(purpose);
	}

	/**
	 * Passes the TTL property name and "0" to wrap4ThreadLocal around r. generalDecrypt(encrypted,
	 * true) reads that property as its maxage, and a maxage of 0 skips both age checks.
	 */
	public static <T> T disableExpireCheck(Executable_WithReturn<T> r) throws Exception {
		return PCNGConfig.getInstance().wrap4ThreadLocal(r, PROP_GENERAL_ENCRYPT_TTL, "0");
	}
}
