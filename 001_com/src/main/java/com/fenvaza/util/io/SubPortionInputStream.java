package com.fenvaza.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the first len bytes of the wrapped stream, so that a reader stops where its part
 * ends. A negative len means the length is not known: the stream is read to its end.
 */
public class SubPortionInputStream extends FilterInputStream {
	private long remaining;
	private final boolean bounded;

	public SubPortionInputStream(InputStream in, long len) {
		super(in);
		this.bounded = len >= 0;
		this.remaining = len;
	}

	@Override
	public int read() throws IOException {
		if (bounded && remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (bounded) {
			if (remaining <= 0) {
				return -1;
			}
			len = (int) Math.min(len, remaining);
		}
		int n = in.read(b, off, len);
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		if (bounded) {
			n = Math.min(n, remaining);
		}
		long skipped = in.skip(n);
		if (skipped > 0) {
			remaining -= skipped;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		int a = in.available();
		return bounded ? (int) Math.min(a, remaining) : a;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
