package com.fenvaza.util;

/**
 * Visits items that come as two values each.
 */
public interface VisitorDual<T1, T2> {
	public void on(T1 t1, T2 t2) throws Exception;
}
