package com.fenvaza.util;

/**
 * Takes its settings from one parameter string; returns false when the string is not meant for it.
 */
public interface Configurable {
	public boolean config(String param) throws Exception;
}
