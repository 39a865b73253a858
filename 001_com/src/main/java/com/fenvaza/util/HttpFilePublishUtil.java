/*
 * Turns file locations into encrypted names for publishing and resolves such names back to files.
 * A leading slash and a short extension stay in clear text around the ciphertext. When a suggested
 * download name is given, the location and name are packed with ComboFieldBuilder before
 * encryption, and decrypt unpacks them into a field map whose loc entry is rebuilt with prefix and
 * suffix.
 */
package com.fenvaza.util;

import com.fenvaza.crypto.CryptoUtils;

import java.io.File;
import java.util.Map;

public class HttpFilePublishUtil {

	private static final int MAX_SUFFIX_LEN = 10;

	private static final String FIELD_LOC = "loc";

	private static final String FIELD_SUGGESTED_DOWNLOAD_FILENAME = "suggestedDownloadFileName";

	public static File getEncryptedTargetFile(String encryptedFileName, ObjectHolder<String> suggestedDownloadFilename) throws Exception {
		Map<String, String> ss = decrypt(encryptedFileName);
		String loc = ss.get(FIELD_LOC);
		// A name whose location ends with .md5sum resolves to no file.
		if (loc.endsWith(".md5sum")) {
			return null;
		}
		if (suggestedDownloadFilename != null) {
			suggestedDownloadFilename.value = ss.get(FIELD_SUGGESTED_DOWNLOAD_FILENAME);
		}
		return PCNGConfig.getInstance().getFullAudioFilePath(loc);
	}

	private static Map<String, String> decrypt(String s) throws Exception {
		String prefix = "";
		String encrypted = s;
		String suffix = "";

		if (encrypted.startsWith("/")) {
			prefix = "/";
			encrypted = encrypted.substring(1);
		}

		int index = encrypted.lastIndexOf(".");
		if (index > 0) {
			// Uses the same length limit as encrypt, so a suffix of at most 10 characters, dot
			// included, stays outside the ciphertext.
			if (index >= encrypted.length() - MAX_SUFFIX_LEN) {
				suffix = encrypted.substring(index);
				encrypted = encrypted.substring(0, index);
			}
		}

		String decrypted = CryptoUtils.getInstance().generalDecrypt(encrypted);
		Map<String, String> m = ComboFieldBuilder.splitComboConfig(decrypted);
		// A one-entry map is taken to hold the location in its key; otherwise the loc field is
		// used.
		if (m.size() == 1) {
			decrypted = m.keySet().iterator().next();
		}else {
			decrypted = m.get(FIELD_LOC);
		}

		decrypted = prefix + decrypted + suffix;
		m.put(FIELD_LOC, decrypted);

		return m;
	}

	public static String encrypt(String s, String suggestedDownloadFileName) {
		String prefix = "";
		String encrypted = s;
		String suffix = "";

		if (encrypted.startsWith("/")) {
			prefix = "/";
			encrypted = encrypted.substring(1);
		}

		// a short suffix after the last '/' is kept in clear text
		int index = encrypted.lastIndexOf(".");
		int lastSlash = encrypted.lastIndexOf("/");
		if (index > 0 && index > lastSlash) {
			if (encrypted.length() - index <= MAX_SUFFIX_LEN) {
				// For example, "/music/a.mp3" keeps prefix "/" and suffix ".mp3", and only
				// "music/a" is encrypted.
				suffix = encrypted.substring(index);
				encrypted = encrypted.substring(0, index);
			}
		}

		if (suggestedDownloadFileName != null) {
			ComboFieldBuilder cfb = new ComboFieldBuilder();
			cfb.append(FIELD_LOC, encrypted);
			cfb.append(FIELD_SUGGESTED_DOWNLOAD_FILENAME, suggestedDownloadFileName);
			encrypted = cfb.toString();
		}
		encrypted = CryptoUtils.getInstance().generalEncrypt(encrypted);
		return prefix + encrypted + suffix;
	}

}
