package com.fenvaza.util.closers;

/**
 * A resource kept by name in a thread's store (see ThreadLocalBase) and closed when the thread's
 * work is done.
 */
public interface Closeable extends java.io.Closeable {
	/**
	 * A marker entry: there is nothing to release when it is closed.
	 */
	public static final Closeable NULL_CLOSEABLE = new Closeable() {
		@Override
		public void close() {
			// nothing is held
		}
	};
}
