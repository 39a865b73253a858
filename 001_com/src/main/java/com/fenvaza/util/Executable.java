package com.fenvaza.util;

/**
 * A job to run that may throw.
 */
public interface Executable {
	public void run() throws Exception;
}
