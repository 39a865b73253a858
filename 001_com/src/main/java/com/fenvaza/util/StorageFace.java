package com.fenvaza.util;

import java.util.Set;

/**
 * Named values kept in some store.
 */
public interface StorageFace<T> {

	public void put(String key, T val);

	public T get(String k);

	public Set<String> keySet();
}
