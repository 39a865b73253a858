package com.fenvaza.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream over a RandomAccessFile: either from the file's current position to its end,
 * or over the slice of length bytes from start (0 or less: to the end of the file). A slice
 * keeps its own position, so several slices may read one shared file; closing the stream closes
 * the file.
 */
public class RandomAccessFileInputStream extends InputStream {
	private final RandomAccessFile raf;
	private final boolean slice;
	private long pos;
	private final long end;

	public RandomAccessFileInputStream(RandomAccessFile raf) {
		this.raf = raf;
		this.slice = false;
		this.end = -1;
	}

	public RandomAccessFileInputStream(RandomAccessFile raf, long start, long length) {
		this.raf = raf;
		this.slice = true;
		this.pos = start;
		this.end = length > 0 ? start + length : -1;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n <= 0 ? -1 : (one[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!slice) {
			return raf.read(b, off, len);
		}
		if (end >= 0) {
			if (pos >= end) {
				return -1;
			}
			len = (int) Math.min(len, end - pos);
		}
		synchronized (raf) {
			raf.seek(pos);
			int n = raf.read(b, off, len);
			if (n > 0) {
				pos += n;
			}
			return n;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		synchronized (raf) {
			long from = slice ? pos : raf.getFilePointer();
			long to = Math.min(from + n, end >= 0 ? end : raf.length());
			long skipped = Math.max(0, to - from);
			if (slice) {
				pos += skipped;
			} else {
				raf.seek(from + skipped);
			}
			return skipped;
		}
	}

	@Override
	public int available() throws IOException {
		synchronized (raf) {
			long from = slice ? pos : raf.getFilePointer();
			long left = (end >= 0 ? end : raf.length()) - from;
			return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
		}
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}
}
