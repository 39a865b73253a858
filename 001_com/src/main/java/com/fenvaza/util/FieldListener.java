/*
 * Callback told of a field change before it happens, receiving the old and new values.
 */
package com.fenvaza.util;

public interface FieldListener<T> {

	public void  pre(T oldVal, T newVal);

}
