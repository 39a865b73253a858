package com.fenvaza.util;

/**
 * Three values kept together, read through the fields o1, o2 and o3.
 */
public class Triplet<T1, T2, T3> extends ObjectPair<T1, T2> {
	private static final long serialVersionUID = 1L;

	public T3 o3;

	public Triplet(T1 o1, T2 o2, T3 o3) {
		super(o1, o2);
		this.o3 = o3;
	}
}
