package com.fenvaza.util.os;

import com.fenvaza.util.ExternalCmd;

/**
 * Runs external commands.
 */
public class CommandRunnerUtil {

	/**
	 * Runs the command with this process's standard output and error, waits for it and returns
	 * its exit code.
	 */
	public static int executeCmd(ExternalCmd cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd.toCommandLine());
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		return pb.start().waitFor();
	}
}
