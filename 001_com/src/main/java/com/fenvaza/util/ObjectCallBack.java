package com.fenvaza.util;

/**
 * Turns one value into a result.
 */
public interface ObjectCallBack<T, R> {
	public R get(T t) throws Exception;
}
