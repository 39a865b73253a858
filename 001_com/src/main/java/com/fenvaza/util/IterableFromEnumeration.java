/*
 * Exposes an Enumeration to for-each loops. Every iterator shares the one enumeration, so only the
 * first pass yields elements.
 */
package com.fenvaza.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IterableFromEnumeration<T> implements Iterable<T> {

	private Enumeration<T> enum1;

	public IterableFromEnumeration(Enumeration<T> enum1) {
		this.enum1 = enum1;
	}

	public Iterator<T> iterator() {

		return new IteratorFromEnumeration<T>(enum1);

	}

}
