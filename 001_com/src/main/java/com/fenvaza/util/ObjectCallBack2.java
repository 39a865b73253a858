package com.fenvaza.util;

/**
 * Turns two values into a result.
 */
public interface ObjectCallBack2<T1, T2, R> {
	public R get(T1 t1, T2 t2) throws Exception;
}
