package com.fenvaza.util.os;

import java.util.Arrays;
import java.util.List;

/**
 * Runs commands on Linux (and other Unix systems), shell command lines through /bin/sh.
 */
public class CommandRunner_LinuxShell extends CommandRunner {
	private static final String SAFE_CHARS = "._-+=,/:@%";

	@Override
	protected List<String> shellCommand(String cmdLine) {
		return Arrays.asList("/bin/sh", "-c", cmdLine);
	}

	/** The first character of s that a bash command line would treat as syntax (or white space); null when there is none. */
	public static Character findUnSafeChar(String s) {
		for (char c : s.toCharArray())
			if (!(c < 128 && Character.isLetterOrDigit(c)) && SAFE_CHARS.indexOf(c) < 0)
				return c;
		return null;
	}
}
