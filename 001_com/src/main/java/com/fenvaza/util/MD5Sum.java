/*
 * Computes lowercase hex MD5 sums of strings, streams and files. File sums are cached in a sibling
 * file with the ".md5sum" suffix. All hashing goes through one static digest under the class lock,
 * and each thread keeps its own read buffer. A pluggable Checker supplies sums and cache freshness
 * for files that do not exist on disk.
 */
package com.fenvaza.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Sum {
	private static final MessageDigest md;

	static {
		try {
			md = create();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static MessageDigest create() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}

	/**
	 * Two characters per byte, high nibble first: byte -81 (0xAF) gives "af". The mask after the
	 * shift drops the sign bits.
	 */
	public static String hexDigits(byte[] digest) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
			hexString.append(hexDigit(digest[i]));
		return hexString.toString();
	}

	private static String hexDigit(byte x) {
		StringBuffer sb = new StringBuffer();

		char c;

		c = (char) ((x >> 4) & 0xf);

		if (c > 9) {
			c = (char) ((c - 10) + 'a');
		} else {
			c = (char) (c + '0');
		}

		sb.append(c);

		c = (char) (x & 0xf);

		if (c > 9) {
			c = (char) ((c - 10) + 'a');
		} else {
			c = (char) (c + '0');
		}

		sb.append(c);

		return sb.toString();
	}

	/**
	 * One 4096-byte buffer per thread is made once and reused for every stream read.
	 */
	private static ThreadLocal<byte[]> localReadBuffer = new ThreadLocal<byte[]>();
	public static String getMD5Sum(String s) {
		// The string is encoded with the platform default charset before hashing.
		return getMD5Sum(new ByteArrayInputStream(s.getBytes()));
	}

	public static String getMD5Sum(InputStream in) {
		try {
			byte[] b = localReadBuffer.get();
			if (b == null) {
				b = new byte[4096];
				localReadBuffer.set(b);
			}

			int num = 0;
			// the shared digest is not thread-safe
			synchronized (MD5Sum.class) {
				try {
					while ((num = in.read(b)) != -1) {
						md.update(b, 0, num);
					}

					return hexDigits(md.digest());
				} finally {
					// The reset in finally also runs when a read throws, so partial data never
					// reaches the next caller's sum.
					md.reset();
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public static final String FIELD_MD5SUM = "md5sum";
	public static final String CACHE_SUFFIX = ".md5sum";

	public static String getFileMD5Sum(File f) throws IOException {
		return getFileMD5Sum(f, false);
	}
	
	public static String getFileMD5Sum(File f, boolean ignoreCache)
			throws IOException {
		return getFileMD5Sum(f, ignoreCache, false);
	}
	
	/**
	 * Returns the cached sum when allowed and fresh; otherwise it hashes the file, or asks the
	 * Checker if the file is absent. A null or empty sum returns null and writes no cache; noCache
	 * skips the cache write.
	 */
	public static String getFileMD5Sum(File f, boolean ignoreCache, boolean noCache) throws IOException {
		if (f == null) {
			return null;
		}

		// For example, /x/a.jar is cached in /x/a.jar.md5sum.
		File cachedMD5Sum = new File(f.getAbsolutePath() + CACHE_SUFFIX);

		if (!ignoreCache && isCacheUptoDate(f)) {
			try {
				return PCNGUtil.readAll(cachedMD5Sum);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		String sum = null;
		if (f.exists()) {
			FileInputStream in = new FileInputStream(f.getAbsolutePath());

			try {
				sum = getMD5Sum(in);
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
		} else if (customerMD5SumChecker != null) {
			sum = customerMD5SumChecker.customMD5Sum(f);
		}
		
		if (StringUtil.getInstance().isEmpty(sum)) {
			return null;
		}

		if (!noCache) {
			try {
				FileOutputStream fos = new FileOutputStream(cachedMD5Sum);
				fos.write(sum.getBytes());
				fos.close();
			} catch (Exception e) {
			}
		}

		return sum;
	}

	/**
	 * Fresh only if the cache exists and is under 7 days old (604800000 ms). For an absent file
	 * the Checker decides. Otherwise the cache must be written at least 120 s after the file's
	 * last change, so a cache written 60 s after it counts as stale.
	 */
	private static boolean isCacheUptoDate(File f) {
		if (f != null && (f.exists() || customerMD5SumChecker != null)) {
			File cachedMD5Sum = new File(f.getAbsolutePath() + CACHE_SUFFIX);
			if (!cachedMD5Sum.exists()) {
				return false;
			}

			if (System.currentTimeMillis() - cachedMD5Sum.lastModified() > 3600L * 24 * 7 * 1000L) {
				return false;
			}

			if (!f.exists() && customerMD5SumChecker != null) {
				return customerMD5SumChecker.isCacheUpToDate(f);
			}
			
			if (cachedMD5Sum.lastModified() < (f.lastModified() + 120 * 1000L)) {
				return false;
			}

			return true;
		}
		return false;
	}	

	public static void clearCache(File f) {
		File cachedMD5Sum = new File(f.getAbsolutePath() + CACHE_SUFFIX);
		if (cachedMD5Sum.exists()) {
			cachedMD5Sum.delete();
		}
	}

	/**
	 * Prints the sum, with the cache in use, for each path given as an argument.
	 */
	public static void main(String[] args) throws Exception {
		try {
			for (String s : args) {
				String md5 = getFileMD5Sum(new File(s));
				System.out.println(md5 + " " + s + " (cached enabled)");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public static interface Checker {
		public String customMD5Sum(File f);
		boolean isCacheUpToDate(File f);
	}
	
	/**
	 * When null, a missing file has no sum and no fresh cache.
	 */
	private static Checker customerMD5SumChecker;

	public static Checker getCustomerMD5SumChecker() {
		return customerMD5SumChecker;
	}

	public static void setCustomerMD5SumChecker(Checker customerMD5SumChecker) {
		MD5Sum.customerMD5SumChecker = customerMD5SumChecker;
	}
}
