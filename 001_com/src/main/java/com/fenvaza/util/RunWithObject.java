package com.fenvaza.util;

/**
 * Lends an object to a callback for the length of the call, so the owner keeps control of it.
 */
public interface RunWithObject<T> {
	public void runWith(CallBack2<T> cb) throws Exception;
}
