package com.fenvaza.util.os;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import com.fenvaza.util.CallBack2;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.OSChecker;
import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.PCNGUtil;

/**
 * Runs external commands with the runner of this OS.
 */
public class CommandRunnerUtil {
	private static CommandRunner runner;

	public static boolean isWindows() {
		return OSChecker.getOSType() == OSChecker.OSType.Windows;
	}

	/** The runner of this OS (shell command lines through cmd.exe on Windows, /bin/sh elsewhere). */
	public static synchronized CommandRunner getOsDependentRunner() {
		if (runner == null) {
			runner = !isWindows() ? new CommandRunner_LinuxShell() : new CommandRunner() {
				@Override
				protected List<String> shellCommand(String cmdLine) {
					return Arrays.asList("cmd", "/c", cmdLine);
				}
			};
		}
		return runner;
	}

	public static String getJVMId() {
		return PCNGUtil.getJVMId();
	}

	/** Runs the command, its output discarded; returns its exit code. */
	public static int executeCmd(ExternalCmd cmd) throws Exception {
		return executeCmd(cmd, (OutputStream) null);
	}

	/** Runs the command with its standard output to out (discarded when null); returns its exit code. */
	public static int executeCmd(ExternalCmd cmd, OutputStream out) throws Exception {
		return executeCmd(cmd, out, 0, null);
	}

	/** As executeCmd(cmd, out), killed after timeoutMs (when positive), error output to err (discarded when null). */
	public static int executeCmd(ExternalCmd cmd, OutputStream out, long timeoutMs, OutputStream err) throws Exception {
		return executeCmd(cmd, out, timeoutMs, err, false);
	}

	/** As executeCmd(cmd, out, timeoutMs, err); with throwOnFailure, an exit code other than 0 is a CommandFailedException. */
	public static int executeCmd(ExternalCmd cmd, OutputStream out, long timeoutMs, OutputStream err, boolean throwOnFailure)
			throws Exception {
		return checked(cmd, getOsDependentRunner().run(cmd, null, out, err, timeoutMs), throwOnFailure, null);
	}

	/**
	 * Hands each line of the command's output to lineReceiver; when it returns false the command is
	 * ended. Returns the exit code.
	 */
	public static int executeCmd(ExternalCmd cmd, final ObjectCallBack<String, Boolean> lineReceiver) throws Exception {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		OutputStream lines = new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				if (b != '\n') {
					line.write(b);
					return;
				}
				String s = line.toString();
				line.reset();
				Boolean goOn;
				try {
					goOn = lineReceiver.get(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
				} catch (Exception e) {
					throw new IOException(e);
				}
				if (Boolean.FALSE.equals(goOn))
					throw new CommandRunner.StopRequest();
			}
		};
		int code = executeCmd(cmd, lines);
		if (line.size() > 0) {
			String s = line.toString();
			lineReceiver.get(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
		}
		return code;
	}

	/** Runs the command with its output and error output shown on this process's; returns its exit code. */
	public static int executeCmdShowOutput(ExternalCmd cmd) throws Exception {
		return executeCmd(cmd, System.out, 0, System.err);
	}

	/** The command's standard output; a CommandFailedException on an exit code other than 0. */
	public static String execute4Output(ExternalCmd cmd) throws Exception {
		return new String(execute4Output2(cmd));
	}

	/** The command's standard output; a CommandFailedException on an exit code other than 0. */
	public static byte[] execute4Output2(ExternalCmd cmd) throws Exception {
		return getOsDependentRunner().executeCmd(null, cmd);
	}

	/** The command's output and error output together; a CommandFailedException on an exit code other than 0. */
	public static String execute4BothOutput(ExternalCmd cmd) throws Exception {
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		checked(cmd, getOsDependentRunner().run(cmd, null, both, both, 0), true, both);
		return both.toString();
	}

	/** Runs the command with in as its standard input and its output to out; a CommandFailedException when it fails. */
	public static int execute(InputStream in, ExternalCmd cmd, OutputStream out) throws Exception {
		return execute(in, cmd, out, null, true);
	}

	/** As execute(in, cmd, out), error output to err; with throwOnFailure false the exit code is only returned. */
	public static int execute(final InputStream in, ExternalCmd cmd, OutputStream out, OutputStream err, boolean throwOnFailure)
			throws Exception {
		int code = getOsDependentRunner().run(cmd, new CallBack2<OutputStream>() {
			public void onCallBack(OutputStream stdin) throws Exception {
				PCNGUtil.readAll(in, stdin);
			}
		}, out, err, 0);
		return checked(cmd, code, throwOnFailure, err);
	}

	private static int checked(ExternalCmd cmd, int code, boolean throwOnFailure, OutputStream output) throws CommandFailedException {
		if (throwOnFailure && code != 0)
			throw new CommandFailedException(cmd, code, output instanceof ByteArrayOutputStream ? output.toString() : "");
		return code;
	}
}
