package com.fenvaza.util;

import java.util.Locale;

public class I18nUtils {

	/**
	 * Reads "language[_COUNTRY[_variant]]"; "-" may stand for "_". "zh" gives Locale("zh") and
	 * "en_US" or "en-US" gives Locale.US. Null or empty text gives null.
	 */
	public static Locale getLocaleFromString(String s) {
		if (StringUtil.getInstance().isEmpty(s)) {
			return null;
		}
		String[] parts = s.trim().split("[_-]", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		}
		if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}
}
