package com.fenvaza.util;

import java.io.Serializable;

/**
 * Two values kept together, read through the fields o1 and o2.
 */
public class ObjectPair<T1, T2> implements Serializable {
	private static final long serialVersionUID = 1L;

	public T1 o1;
	public T2 o2;

	public ObjectPair(T1 o1, T2 o2) {
		this.o1 = o1;
		this.o2 = o2;
	}
}
