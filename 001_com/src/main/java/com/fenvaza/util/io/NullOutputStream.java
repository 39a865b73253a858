package com.fenvaza.util.io;

import java.io.OutputStream;

/**
 * Discards everything written to it, for reading a stream through only to count or check it.
 */
public class NullOutputStream extends OutputStream {
	private static final NullOutputStream sharedInstance = new NullOutputStream();

	public static NullOutputStream getSharedInstance() {
		return sharedInstance;
	}

	@Override
	public void write(int b) {
		// discarded
	}

	@Override
	public void write(byte[] b, int off, int len) {
		// discarded
	}
}
