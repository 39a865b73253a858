/*
 * Receives a config entry's new value on change, or its name on removal.
 */
package com.fenvaza.util;

public interface ConfigListener
{
	public void onChange(String name, String value)  throws Exception;
	
	public void onDelete(String name) throws Exception;
}
