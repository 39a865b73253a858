package com.fenvaza.util;

/**
 * Something to be told of a value; a failure is passed on to whoever fires it.
 */
public interface CallBack_WithException<T> {
	public void onCallBack(T src) throws Exception;
}
