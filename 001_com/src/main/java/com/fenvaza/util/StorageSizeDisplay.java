/*
 * Converts byte counts to short unit strings using 1024 steps, and parses such strings back to
 * bytes. display truncates toward zero; toBytes multiplies the number by the suffix's factor.
 */
package com.fenvaza.util;

public class StorageSizeDisplay {
	public static final long KB_1 = 1 * 1024L;
	public static final long MB_1 = 1 * 1024 * 1024L;
	public static final long GB_1 = 1 * 1024 * 1024 * 1024L;
	public static final long TB_1 = 1 * 1024 * 1024 * 1024 * 1024L;
	public static final long EB_1 = 1L * 1024 * 1024 * 1024 * 1024 * 1024;
	
	public static String display(long inBytes) {
		String sign = "";
		if (inBytes < 0) { sign = "-"; }
		// The sign is split off so the thresholds compare a non-negative magnitude; for example,
		// -2048 becomes "-2kb".
		return sign + StorageSizeDisplay._display(Math.abs(inBytes));
	}
	
	/**
	 * Integer division truncates, so 1536 falls in the kb range and shows as "1kb".
	 */
	private static String _display(long inBytes) {
		if (inBytes < KB_1) {
			return inBytes + "b";
		} else if (inBytes < MB_1) {
			return (inBytes/KB_1) + "kb";
		} else if (inBytes < GB_1) {
			return (inBytes/MB_1) + "mb";
		} else  if (inBytes < TB_1) {
			return (inBytes/GB_1) + "gb";
		} else if (inBytes < EB_1) {
			return (inBytes/TB_1) + "tb";
		} else {
			return (inBytes/EB_1) + "eb";
		}
	}
	
	
	/**
	 * A null input yields 0. Without a known suffix the base stays 1, so "512" gives 512, while
	 * "3mb" gives 3 * 1048576 = 3145728. A non-numeric remainder makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static long toBytes(String s) {
		if (s == null) return 0;
		long base = 1L;
		if (s.endsWith("kb"))  {
			s = s.substring(0, s.length() - 2);
			base = KB_1;
		} else if (s.endsWith("mb"))  {
			s = s.substring(0, s.length() - 2);
			base = MB_1;
		} else if (s.endsWith("gb"))  {
			s = s.substring(0, s.length() - 2);
			base = GB_1;
		} else if (s.endsWith("tb"))  {
			s = s.substring(0, s.length() - 2);
			base = TB_1;
		} else if (s.endsWith("eb"))  {
			s = s.substring(0, s.length() - 2);
			base = EB_1;
		} 
		return Long.parseLong(s) * base;
	}
}
