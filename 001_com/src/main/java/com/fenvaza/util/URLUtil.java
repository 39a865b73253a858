package com.fenvaza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Helpers for locations given as URLs.
 */
public class URLUtil {
	// A scheme of two or more characters, so a Windows drive ("C:\...") is not taken for one.
	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:.*", Pattern.DOTALL);

	/** Whether loc starts with a URL scheme ("http:", "file:", "jar:", ...) rather than being a file path. */
	public static boolean isURL(String loc) {
		return loc != null && SCHEME.matcher(loc).matches();
	}

	/** url with name=value (value URL-encoded) added to its query, before any "#fragment". */
	public static String appendParam(String url, String name, String value) throws UnsupportedEncodingException {
		int hash = url.indexOf('#');
		String base = hash < 0 ? url : url.substring(0, hash);
		String sep = base.indexOf('?') < 0 ? "?" : base.endsWith("?") || base.endsWith("&") ? "" : "&";
		return base + sep + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
				+ (hash < 0 ? "" : url.substring(hash));
	}
}
