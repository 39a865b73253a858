package com.fenvaza.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An external command and its arguments, or (made with a true shell flag) a command line for the
 * OS shell. After a run it holds the exit code.
 */
public class ExternalCmd {
	private final String cmd;
	private Object[] args;
	private final boolean shellCmd;
	private int executeResult = -1;

	public ExternalCmd(String cmd, Object... args) {
		this.cmd = cmd;
		this.args = args == null ? new Object[0] : args;
		this.shellCmd = false;
	}

	/** With shellCmd true, cmdLine is run by the OS shell (pipes, redirections, quotes); else it is the program alone. */
	public ExternalCmd(boolean shellCmd, String cmdLine) {
		this.cmd = cmdLine;
		this.args = new Object[0];
		this.shellCmd = shellCmd;
	}

	/** A command line the caller knows to hold no quoting or shell syntax: split at white space, run without a shell. */
	public static ExternalCmd fromAbsoluteSafeCmd(String cmdLine) {
		String[] parts = cmdLine.trim().split("\\s+");
		return new ExternalCmd(parts[0], (Object[]) Arrays.copyOfRange(parts, 1, parts.length));
	}

	public String getCmd() {
		return cmd;
	}

	public Object[] getArgs() {
		return args;
	}

	public boolean isShellCmd() {
		return shellCmd;
	}

	public void appendParams(Object[] more) {
		Object[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		args = all;
	}

	/** The exit code of the last run; -1 before any. */
	public int getExecuteResult() {
		return executeResult;
	}

	public void setExecuteResult(int executeResult) {
		this.executeResult = executeResult;
	}

	/** The command followed by its arguments, each as a string. */
	public List<String> toCommandLine() {
		List<String> ret = new ArrayList<String>();
		ret.add(cmd);
		for (Object arg : args)
			ret.add(String.valueOf(arg));
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String s : toCommandLine()) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(s);
		}
		return sb.toString();
	}
}
