package com.fenvaza.util;

/**
 * Something to be told of a value once it is there.
 */
public interface CallBack<T> {
	public void onCallBack(T src);
}
