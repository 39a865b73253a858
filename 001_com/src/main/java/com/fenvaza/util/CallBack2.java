package com.fenvaza.util;

/**
 * Something to be told of a value, which may fail.
 */
public interface CallBack2<T> {
	public void onCallBack(T src) throws Exception;
}
