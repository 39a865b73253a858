/*
 * HTTP verbs; fromString matches names exactly, including case, and returns null when none match.
 */
package com.fenvaza.util;

public enum HttpMethod {

	GET, POST, PUT, PATCH, DELETE;

	public static HttpMethod fromString(String s) {

		for (HttpMethod m :values()) {

			if (m.toString().equals(s)) {

				return m;

			}

		}

		return null;

	}

}
