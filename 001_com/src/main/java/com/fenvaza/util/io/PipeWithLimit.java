/*
 * Copies standard input to standard output in 1 KB reads, stopping with an `IOException` once the
 * running byte count exceeds `maxLen`, which is set from the command line.
 */
package com.fenvaza.util.io;

import com.fenvaza.util.CommandLineParameter;
import com.fenvaza.util.StorageSizeDisplay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PipeWithLimit {
	private long maxLen;

	public long getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(String maxLen) {
		this.maxLen = StorageSizeDisplay.toBytes(maxLen);
	}

	public static void main(String[] args) throws Exception {
		PipeWithLimit p = new PipeWithLimit();
		CommandLineParameter.parseParam2Obj(args, new Object[] { p });

		p.pipe(System.in, System.out);
	}

	private void pipe(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[1024];
		long totalLen = 0;
		for (int len;;) {
			len = in.read(buf);
			if (len < 0)
				break;
			if (len > 0) {
				// A `maxLen` of zero or less disables the limit. With a limit of 1500, the first
				// 1024 bytes are written, and the second read (2048 in total) throws before
				// anything from it is written.
				if (maxLen > 0) {
					totalLen += len;
					if (totalLen > maxLen) {
						throw new IOException("Max read length " + maxLen
								+ " reached. Incoming stream too big?");
					}
				}
				out.write(buf, 0, len);
			}
		}
	}
}
