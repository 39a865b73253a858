/*
 * Lists which crypto operations a caller may perform; each constant carries an encrypt flag and a
 * decrypt flag, and OBTAIN_AUTH_KEY allows neither.
 */
package com.fenvaza.crypto;

public enum EncryptionFunction {
	ENCRYPT_ONLY(true, false), DECRYPT_ONLY(false, true), BOTH(true, true), OBTAIN_AUTH_KEY(false, false);

	private boolean decryptAllow;
	private boolean encryptAllow;

	private EncryptionFunction(boolean encryptAllow, boolean decryptAllow) {
		this.encryptAllow = encryptAllow;
		this.decryptAllow = decryptAllow;
	}

	public boolean isDecryptAllow() {
		return decryptAllow;
	}

	public boolean isEncryptAllow() {
		return encryptAllow;
	}
}
