package com.fenvaza.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything on to the wrapped stream. With ignoreClose, close() only flushes and leaves
 * the wrapped stream open for its owner to close.
 */
public class WrappedOutputStream extends FilterOutputStream {
	private final boolean ignoreClose;

	public WrappedOutputStream(OutputStream out, boolean ignoreClose) {
		super(out);
		this.ignoreClose = ignoreClose;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (ignoreClose) {
			flush();
		} else {
			super.close();
		}
	}
}
