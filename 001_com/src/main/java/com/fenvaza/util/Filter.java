/*
 * Generic predicate whose accept method reports whether a value passes.
 */
package com.fenvaza.util;

public interface Filter<T> {

	boolean accept(T o);

}
