package com.fenvaza.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes everything on to the wrapped stream; a base for streams that watch what is read. With
 * ignoreClose, close() leaves the wrapped stream open (for a source shared with others).
 */
public class WrappedInputStream extends FilterInputStream {
	private final boolean ignoreClose;

	public WrappedInputStream(InputStream in) {
		this(in, false);
	}

	public WrappedInputStream(InputStream in, boolean ignoreClose) {
		super(in);
		this.ignoreClose = ignoreClose;
	}

	@Override
	public void close() throws IOException {
		if (!ignoreClose) {
			super.close();
		}
	}
}
