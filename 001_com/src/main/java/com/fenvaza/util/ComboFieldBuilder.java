package com.fenvaza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Packs named fields into one string, "name=value&name2=value2", names and values URL-encoded
 * (UTF-8). A field with a null value is written as its name alone.
 */
public class ComboFieldBuilder {
	private final StringBuilder sb = new StringBuilder();

	public ComboFieldBuilder append(String name, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(encode(name));
		if (value != null) {
			sb.append('=').append(encode(value));
		}
		return this;
	}

	public ComboFieldBuilder append(Map<String, String> m) {
		for (Map.Entry<String, String> e : m.entrySet()) {
			append(e.getKey(), e.getValue());
		}
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	/**
	 * Reverses toString into a modifiable map, in order. A part without "=" is a name with a null
	 * value and is taken as written, not decoded, so plain text (such as a bare path) given
	 * instead of a combo string comes back as the single key. "" gives an empty map.
	 */
	public static Map<String, String> splitComboConfig(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.length() == 0) {
			return m;
		}
		for (String part : s.split("&")) {
			int i = part.indexOf('=');
			if (i < 0) {
				m.put(part, null);
			} else {
				m.put(decode(part.substring(0, i)), decode(part.substring(i + 1)));
			}
		}
		return m;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
