/*
 * Serializable supplier of a T whose request may throw any Exception.
 */
package com.fenvaza.util;

import java.io.Serializable;

public interface ObjectRequestor<T> extends Serializable {
	public T request() throws Exception;
}
