package com.fenvaza.util;

/**
 * Tells which kind of operating system this JVM runs on.
 */
public class OSChecker {
	public enum OSType {
		Linux, Windows, MaxOSX, Unknown
	}

	public static OSType getOSType() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows"))
			return OSType.Windows;
		if (name.startsWith("mac"))
			return OSType.MaxOSX;
		if (name.contains("linux"))
			return OSType.Linux;
		return OSType.Unknown;
	}
}
