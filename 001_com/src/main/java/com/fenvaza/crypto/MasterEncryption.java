package com.fenvaza.crypto;

import com.fenvaza.businessobjects.MasterEncryptionEntry;
import com.fenvaza.util.ComboFieldBuilder2;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public class MasterEncryption extends ListenableCryptoWorkerImpl implements CryptoWorker {
	private static final Logger logger = Logger.getLogger(MasterEncryption.class);

	/**
	 * If there is a masterkey that does not have a part2 key assigned to it,
	 * then this is the default part2 key to use to unwrap it.
	 */
	public static final String DEFAULT_PART2_KEYNAME = "all";

	private static final String ENC_START = "enc_key_";
	private transient Map<String, String> inMemoryMasterKeys = new HashMap<String, String>();
	private String currentKeyName;
	private boolean markAsLoaded;

	public MasterEncryption() {
	}

	/**
	 * unwraps part1 of the master key with part2 and keeps the result in
	 * memory under the entry's name. The added key becomes the current key.
	 * 
	 * @param mee
	 * @param masterKey_part1
	 * @param masterKey_part2
	 * @throws Exception
	 */
	public void addMasterKey(MasterEncryptionEntry mee, String masterKey_part1, String masterKey_part2) throws Exception {
		if (inMemoryMasterKeys.containsKey(mee.getName()))
			throw new RuntimeException("MasterKey " + mee.getName() + " already exists.");

		Cipher c = CryptoUtils2.createCipher(masterKey_part2, PCNGUtil.hexToBytes(mee.getSalt()), PCNGUtil.hexToBytes(mee.getIv()), Cipher.ENCRYPT_MODE);
		String inMemoryMasterKey = new String(c.doFinal(PCNGUtil.hexToBytes(masterKey_part1)));
		inMemoryMasterKeys.put(mee.getName(), inMemoryMasterKey);

		currentKeyName = mee.getName();
		logger.warn("Added master key " + mee.getName());
	}

	public void onAllKeysLoaded() throws Exception {
		logger.warn("Added " + inMemoryMasterKeys.size() + " master keys. Invoking keys loaded listeners...");
		markAsLoaded = true;

		tryInvokeListeners();
	}

	public String encrypt(String clear) throws Exception {
		if (currentKeyName == null)
			throw new RuntimeException("Master Encryption is not loaded yet?");

		String keyName = currentKeyName;
		String masterKey = inMemoryMasterKeys.get(keyName);
		String s = CryptoUtils2.encrypt(masterKey).get(clear);
		s = ENC_START + keyName + "," + s;

		// general encrypt it.
		s = CryptoUtils.getInstance().generalEncrypt(s);

		return s;
	}

	@Override
	public String decrypt(String encrypted) throws Exception {
		// generally decrypt it
		encrypted = CryptoUtils.getInstance().generalDecrypt(encrypted, 0);

		// validate
		if (!encrypted.startsWith(ENC_START))
			throw new RuntimeException("Expect encrypted result to start with " + ENC_START + ". Got " + encrypted);

		// get the key name
		encrypted = encrypted.substring(ENC_START.length());
		int i = encrypted.indexOf(",");
		String keyName = encrypted.substring(0, i);
		encrypted = encrypted.substring(i + 1);

		return CryptoUtils2.decrypt(inMemoryMasterKeys.get(keyName), encrypted);
	}

	/**
	 * splits and parses part2 key combo string into a map of keyname -> part2
	 * values.
	 * 
	 * @param s
	 * @return
	 */
	public static Map<String, String> splitComboStrToPart2Map(String s) {
		Map<String, String> m = new ComboFieldBuilder2().split(s);
		if (m.size() == 1 && !m.containsKey("all")) {
			// assume the thing to be the default.
			m.clear();
			m.put("all", s);
		}
		if (!m.containsKey("all"))
			throw new RuntimeException("Part2 map does not contain the default part2.");
		return m;
	}

	/**
	 * given the list of keynames and their part2 keys, gets the part2 key
	 * 
	 * @param masterKey_part2s
	 * @param keyName
	 * @return
	 */
	public static String getMasterKey_Part2(Map<String, String> masterKey_part2s, String keyName) {
		String masterKey_part2 = null;
		if (!StringUtil.getInstance().isEmpty(keyName))
			masterKey_part2 = masterKey_part2s.get(keyName);
		if (masterKey_part2 == null)
			masterKey_part2 = masterKey_part2s.get(DEFAULT_PART2_KEYNAME);
		return masterKey_part2;
	}

	public boolean isLoaded(String keyName) {
		return inMemoryMasterKeys.containsKey(keyName);
	}

	public static MasterEncryption find() {
		CryptoWorkerChain cwc = CryptoWorkerRegistra.masterEncryption();
		return cwc.find(MasterEncryption.class);
	}

	@Override
	public boolean isAvaialble() throws Exception {
		return markAsLoaded && inMemoryMasterKeys.size() > 0;
	}

}
