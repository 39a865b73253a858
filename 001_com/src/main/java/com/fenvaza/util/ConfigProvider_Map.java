/*
 * Serves config values from a map kept by reference, so later changes to that map show through; a
 * null map acts as empty. equals treats two null-or-empty providers as equal and otherwise
 * compares the maps.
 */
package com.fenvaza.util;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class ConfigProvider_Map implements ConfigProvider
{
	private Map<String, String> props;
	
	public ConfigProvider_Map(Properties props)
	{
		// Properties is a Map<Object,Object>; the raw cast lets it be stored as
		// Map<String,String>.
		this((Map)props);
	}
	
	public ConfigProvider_Map(Map<String, String> props)
	{
		this.props = props;
	}
	
	public String getConfig(String name)
	{
		if (props != null && props.containsKey(name))
			return props.get(name);
		else
			return null;
	}
	
	public Set<String> getConfigNames()
	{
		if (props != null)
			return props.keySet();
		return Collections.emptySet();
	}
	
	private boolean isEmpty()
	{
		return props == null || props.isEmpty();
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof ConfigProvider_Map)
		{
			ConfigProvider_Map o1 = (ConfigProvider_Map)obj;
			if (this.isEmpty())
			{
				if (o1.isEmpty())
					return true;
				else
					return false;
			}
			
			if (o1.isEmpty())
				return false;
			
			return props.equals(o1.props);
		}
		return super.equals(obj);
	}
}
