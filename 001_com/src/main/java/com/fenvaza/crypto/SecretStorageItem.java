/*
 * Serializable holder that pairs a key string with the wall-clock milliseconds at which the item
 * was created.
 */
package com.fenvaza.crypto;

import java.io.Serializable;

class SecretStorageItem implements Serializable{
	long keyCreatedAt;
	String key;
	public SecretStorageItem(String key) {
		this.key = key;
		this.keyCreatedAt = System.currentTimeMillis();
	}
	
	public long getKeyCreatedAt() {
		return keyCreatedAt;
	}
	
	public String getKey() {
		return key;
	}
}
