package com.fenvaza.businessobjects;

import java.io.Serializable;

/**
 * The stored, public half of a master key: its name and the salt and IV (hex) with which
 * {@link com.fenvaza.crypto.MasterEncryption#addMasterKey} combines the two key parts.
 */
public class MasterEncryptionEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String salt;
	private String iv;

	public MasterEncryptionEntry(String name, String salt, String iv) {
		this.name = name;
		this.salt = salt;
		this.iv = iv;
	}

	public String getName() {
		return name;
	}

	public String getSalt() {
		return salt;
	}

	public String getIv() {
		return iv;
	}
}
