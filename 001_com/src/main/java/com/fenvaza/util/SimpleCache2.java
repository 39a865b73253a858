package com.fenvaza.util;

/**
 * A SimpleCache that loads a missing value through the given loader and keeps it.
 */
public class SimpleCache2<T> extends SimpleCache<T> {

	public SimpleCache2(long ttlInMs) {
		super(ttlInMs);
	}

	/**
	 * A null from the loader is returned and not cached.
	 */
	public synchronized T get(String key, ObjectCallBack<String, T> loader) throws Exception {
		T v = get(key);
		if (v == null) {
			v = loader.get(key);
			if (v != null) {
				put(key, v);
			}
		}
		return v;
	}
}
