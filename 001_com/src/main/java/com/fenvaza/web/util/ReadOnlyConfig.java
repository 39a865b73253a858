package com.fenvaza.web.util;

/**
 * Config values that can be read, by name.
 */
public interface ReadOnlyConfig
{
	public String getConfig(String name);
}
