package com.fenvaza.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it.
 */
public class LengthTrackedOutputStream extends WrappedOutputStream {
	private long bytesWritten;

	public LengthTrackedOutputStream(OutputStream out) {
		super(out, false);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		bytesWritten++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		bytesWritten += len;
	}

	/**
	 * Returns the bytes written since the last call (or since the start), and counts from zero
	 * again.
	 */
	public long resetBytesWritten() {
		long n = bytesWritten;
		bytesWritten = 0;
		return n;
	}
}
