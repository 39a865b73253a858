package com.fenvaza.launcher;

/**
 * The main application should only rely on implementation of this interface which should be from a class loaded by the
 * respective classloader.
 */
public interface Launchable {
	public void launch(String[] args) throws Exception;
}
