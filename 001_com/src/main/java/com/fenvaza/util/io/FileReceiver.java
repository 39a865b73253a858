package com.fenvaza.util.io;

import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

/**
 * The receiving end of MultiThreadedScp, run on the target host from a jar of this class alone
 * (so it uses nothing beyond the JDK). Arguments: total file length, start offset, target file.
 * Reads one gzip-compressed chunk from stdin, writes it into the target file at the start offset
 * (the file is made the total length first, so chunks can arrive in any order), and prints the
 * MD5 of the bytes received in hex.
 */
public class FileReceiver {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: java " + FileReceiver.class.getName() + " <total length> <start> <target file>");
			System.exit(1);
		}
		long totalLength = Long.parseLong(args[0]);
		long start = Long.parseLong(args[1]);
		MessageDigest md = MessageDigest.getInstance("MD5");
		GZIPInputStream in = new GZIPInputStream(System.in);
		RandomAccessFile raf = new RandomAccessFile(args[2], "rw");
		try {
			if (raf.length() < totalLength) {
				raf.setLength(totalLength);
			}
			raf.seek(start);
			byte[] buf = new byte[1024 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				raf.write(buf, 0, n);
				md.update(buf, 0, n);
			}
		} finally {
			raf.close();
		}
		System.out.println(hexDigits(md.digest()));
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String hexDigits(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
