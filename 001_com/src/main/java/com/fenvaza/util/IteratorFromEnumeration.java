/*
 * Iterator backed by an Enumeration, forwarding hasNext and next to it.
 */
package com.fenvaza.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorFromEnumeration<T> implements Iterator<T> {

	private Enumeration<T> enum1;

	public IteratorFromEnumeration(Enumeration<T> enum1) {
		this.enum1 = enum1;
	}

	@Override
	public boolean hasNext() {
		return enum1.hasMoreElements();
	}

	@Override
	public T next() {
		return enum1.nextElement();
	}

	@Override
	public void remove() {
		// An Enumeration cannot delete elements, so remove always throws.
		throw new RuntimeException("Not supported");
	}

}
