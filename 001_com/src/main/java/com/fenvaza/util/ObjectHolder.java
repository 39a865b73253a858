package com.fenvaza.util;

import java.io.Serializable;

/**
 * A mutable box for one value, for passing results out of anonymous classes and callbacks.
 */
public class ObjectHolder<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public T value;

	public ObjectHolder() {
	}

	public ObjectHolder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
