package com.fenvaza.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * North American (country code 1) phone number rules.
 */
public class TelephoneNumberBasics {
	/** Characters a typed phone number may hold besides digits. */
	private static final Pattern RAW = Pattern.compile("[0-9 ()+\\-.]+");
	/** A ten-digit number in text, with an optional leading 1, separators and parentheses. */
	private static final Pattern IN_TEXT = Pattern.compile(
			"(?<![0-9])(?:\\+?1[ .\\-]?)?\\(?([2-9][0-9]{2})\\)?[ .\\-]?([0-9]{3})[ .\\-]?([0-9]{4})(?![0-9])");

	/**
	 * Null stays null; otherwise only the digits are kept.
	 */
	public static String removeAllNonNumberChar(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * "1" plus the ten digits of a North American number: "(416) 555-1234" and "+1 416.555.1234"
	 * both give "14165551234". Null when the digits are not ten, or eleven starting with 1.
	 */
	public static String normalizeNorthAmericanPhoneNumber(String value) {
		String digits = removeAllNonNumberChar(value);
		if (digits == null) {
			return null;
		}
		if (digits.length() == 10) {
			return "1" + digits;
		}
		if (digits.length() == 11 && digits.startsWith("1")) {
			return digits;
		}
		return null;
	}

	/**
	 * True when value holds only digits, spaces, "()+-." and normalizes to a North American number.
	 */
	public static boolean isNorthAmericanRawPhoneNumber(String value) {
		return value != null && RAW.matcher(value.trim()).matches()
				&& normalizeNorthAmericanPhoneNumber(value) != null;
	}

	/**
	 * Rewrites every North American number found in the text as "1-416-555-1234" (the form
	 * country-area-rest that TelephoneNumber uses for other countries); the rest of the text stays.
	 * Null stays null.
	 */
	public static String findAndFormatPhoneNumbers(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = IN_TEXT.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "1-$1-$2-$3");
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
