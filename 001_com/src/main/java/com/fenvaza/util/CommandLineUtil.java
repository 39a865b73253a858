package com.fenvaza.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Opens the files named on a command line; the name "-" stands for standard input or output.
 * Closing what is returned for "-" leaves System.in and System.out open (output is flushed).
 */
public class CommandLineUtil {
	public static final String STD = "-";

	public static InputStream open4Read(String name) throws IOException {
		if (STD.equals(name)) {
			return new FilterInputStream(System.in) {
				@Override
				public void close() {
				}
			};
		}
		return new FileInputStream(name);
	}

	/**
	 * As open4Read; for "-" the prompt is shown on standard error first, as the text is then
	 * expected from the user.
	 */
	public static InputStream open4Read(String name, String prompt) throws IOException {
		if (STD.equals(name)) {
			System.err.print(prompt);
			System.err.flush();
		}
		return open4Read(name);
	}

	/**
	 * Creates or truncates the file.
	 */
	public static OutputStream open4Write(String name) throws IOException {
		if (STD.equals(name)) {
			return new FilterOutputStream(System.out) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			};
		}
		return new FileOutputStream(name);
	}

	public static PrintStream open4Write2(String name) throws IOException {
		return new PrintStream(open4Write(name));
	}
}
