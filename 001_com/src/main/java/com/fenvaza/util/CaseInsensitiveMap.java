package com.fenvaza.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map whose String keys match regardless of case; keys keep the case they were first put with.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {
	private static final long serialVersionUID = 1L;

	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public CaseInsensitiveMap(Map<? extends String, ? extends V> m) {
		this();
		putAll(m);
	}
}
