package com.fenvaza.util;

/**
 * An object with a lifecycle that can be started and closed.
 */
public interface MortalObject extends MortalObjectInfo{

	/**
	 * May throw any exception; close declares no checked exception.
	 */
	public void start() throws Exception;

	public void close();
}
