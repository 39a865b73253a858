package com.fenvaza.util.os;

import com.fenvaza.util.ExternalCmd;

/**
 * A command ended with an exit code other than 0.
 */
public class CommandFailedException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int exitCode;
	private final String possibleOutput;

	public CommandFailedException(ExternalCmd cmd, int exitCode, String possibleOutput) {
		super(cmd + " exited with " + exitCode);
		this.exitCode = exitCode;
		this.possibleOutput = possibleOutput;
	}

	public int getExitCode() {
		return exitCode;
	}

	/** What the command wrote (its output and error output) before it failed. */
	public String getPossibleOutput() {
		return possibleOutput;
	}
}
