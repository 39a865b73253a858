package com.fenvaza.util;

/**
 * An object that knows whether it may be cached and gives out a copy to keep in a cache.
 */
public interface CacheAware {
	public boolean isCacheable();

	public CacheAware cloneMe();
}
