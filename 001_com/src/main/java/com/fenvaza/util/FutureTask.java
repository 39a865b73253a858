/*
 * Takes a Boolean callback through addFuture, which may throw any Exception.
 */
package com.fenvaza.util;

public interface FutureTask {

	void addFuture(CallBack2<Boolean> cb) throws Exception;

}
