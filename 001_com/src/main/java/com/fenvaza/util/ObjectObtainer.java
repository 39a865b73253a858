package com.fenvaza.util;

/**
 * Hands out a value when asked, for example a freshly opened stream or a lazily built object.
 */
public interface ObjectObtainer<T> {
	public T obtain() throws Exception;
}
