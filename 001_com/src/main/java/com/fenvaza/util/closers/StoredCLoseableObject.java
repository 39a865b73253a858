package com.fenvaza.util.closers;

/**
 * Lets any value sit in a store of Closeables; closing it closes the value if that can be closed.
 */
public class StoredCLoseableObject<T> implements Closeable {
	private T value;

	public StoredCLoseableObject(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	@Override
	public void close() {
		CloseHelper.close(value);
	}
}
