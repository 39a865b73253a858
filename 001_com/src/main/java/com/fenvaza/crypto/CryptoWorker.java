package com.fenvaza.crypto;

/**
 * Specification of encryption/decryption tasks, so that implementations other than {@link CryptoUtils} can be
 * plugged in.
 */
public interface CryptoWorker {
	String encrypt(String clear) throws Exception;

	String decrypt(String encrypted) throws Exception;
}
