package com.fenvaza.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the classes a factory can make objects of; subclasses register them.
 */
public class CreationFactory<T> {
	private final Set<Class<? extends T>> registered = new LinkedHashSet<Class<? extends T>>();

	public synchronized void register(Class<? extends T> c) {
		registered.add(c);
	}
}
