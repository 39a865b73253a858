package com.fenvaza.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * General helpers shared across the project.
 */
public class PCNGUtil {

	/** Copies everything from in to out; returns the number of bytes copied. Closes neither. */
	public static long readAll(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/** Moves a file or folder; falls back to copy and delete where a rename can't be done. */
	public static void moveFile(File from, File to) throws IOException {
		if (from.renameTo(to))
			return;
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
