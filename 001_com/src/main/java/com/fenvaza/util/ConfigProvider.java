package com.fenvaza.util;

import java.util.Set;

/**
 * A source of named config values. PCNGConfig asks its providers in turn; a provider answers null
 * for a name it does not hold.
 */
public interface ConfigProvider
{
	public String getConfig(String name);

	public Set<String> getConfigNames();
}
