package com.fenvaza.util;

/**
 * A job to run that gives back a result and may throw.
 */
public interface Executable_WithReturn<T> {
	public T run() throws Exception;
}
