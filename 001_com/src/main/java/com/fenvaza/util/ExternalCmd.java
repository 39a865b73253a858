package com.fenvaza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An external command and its arguments.
 */
public class ExternalCmd {
	private final String cmd;
	private final Object[] args;

	public ExternalCmd(String cmd, Object... args) {
		this.cmd = cmd;
		this.args = args == null ? new Object[0] : args;
	}

	public String getCmd() {
		return cmd;
	}

	public Object[] getArgs() {
		return args;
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
