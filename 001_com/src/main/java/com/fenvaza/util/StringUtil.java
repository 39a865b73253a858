package com.fenvaza.util;

import java.util.List;
import java.util.StringTokenizer;

/**
 * String checks shared by the whole code base. A string of only white space counts as empty
 * (header parsing relies on a lone "\r" line being empty, and blank lines of the name lists are
 * skipped through it).
 */
public class StringUtil {
	private static final StringUtil instance = new StringUtil();

	public static StringUtil getInstance() {
		return instance;
	}

	/**
	 * True for null, "" and strings of only white space.
	 */
	public boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Null-safe: two nulls are equal, a null never equals a string.
	 */
	public boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * True when s has at least one character and every character is a digit.
	 */
	public boolean isNumberOnly(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds to list the tokens of s split at any of the separator characters, each trimmed; empty
	 * tokens are dropped. "a, b,,c" with "," gives "a", "b", "c". Returns the same list.
	 */
	public List<String> tokenize(String s, List<String> list, String separator) {
		StringTokenizer st = new StringTokenizer(s, separator);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.length() > 0) {
				list.add(token);
			}
		}
		return list;
	}

	/**
	 * The first value unless it is empty (as isEmpty judges), else the second.
	 */
	public static String useNoneEmpty(String s, String fallback) {
		return instance.isEmpty(s) ? fallback : s;
	}
}
