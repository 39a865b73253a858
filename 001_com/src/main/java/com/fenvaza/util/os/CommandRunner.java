package com.fenvaza.util.os;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.fenvaza.util.CallBack2;
import com.fenvaza.util.ExternalCmd;

/**
 * Runs external commands the way this OS does: plain commands directly, shell command lines
 * through the OS shell.
 */
public abstract class CommandRunner {
	private static final Logger logger = Logger.getLogger(CommandRunner.class);

	/** The exit code given for a command that could not be started (as a shell gives for one not found). */
	static final int NOT_STARTED = 127;

	/** The program and arguments that run cmdLine in this OS's shell. */
	protected abstract List<String> shellCommand(String cmdLine);

	/**
	 * Runs cmd; input (when not null) writes its standard input, which is closed afterwards. Returns the
	 * exit code.
	 */
	public int executeCmd(CallBack2<OutputStream> input, ExternalCmd cmd, OutputStream out) throws Exception {
		return run(cmd, input, out, null, 0);
	}

	/** Runs cmd, input writing its standard input; returns its output. A CommandFailedException on an exit code other than 0. */
	public byte[] executeCmd(CallBack2<OutputStream> input, ExternalCmd cmd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int code = run(cmd, input, out, err, 0);
		if (code != 0)
			throw new CommandFailedException(cmd, code, out + err.toString());
		return out.toByteArray();
	}

	/**
	 * Runs cmd and waits for it (at most timeoutMs when that is positive; then the command is killed).
	 * Standard output goes to out and error output to err; null discards it, err the same as out
	 * merges the two. Returns the exit code, which cmd also keeps.
	 */
	int run(ExternalCmd cmd, final CallBack2<OutputStream> input, OutputStream out, OutputStream err, long timeoutMs)
			throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd.isShellCmd() ? shellCommand(cmd.toString()) : cmd.toCommandLine());
		if (out == null)
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		if (err == out)
			pb.redirectErrorStream(true);
		else if (err == null)
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		final Process p;
		try {
			p = pb.start();
		} catch (IOException e) {
			logger.warn("Cannot start " + cmd + ": " + e.getMessage());
			cmd.setExecuteResult(NOT_STARTED);
			return NOT_STARTED;
		}
		Pump outPump = out == null ? null : new Pump(p, p.getInputStream(), out);
		Pump errPump = err == null || err == out ? null : new Pump(p, p.getErrorStream(), err);
		Pump inPump = null;
		if (input == null)
			p.getOutputStream().close();
		else
			inPump = new Pump(p, input);
		boolean finished = true;
		if (timeoutMs > 0)
			finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
		if (!finished) {
			logger.warn(cmd + " did not finish in " + timeoutMs + " ms. Killing it.");
			p.destroyForcibly();
		}
		int code = p.waitFor();
		for (Pump pump : new Pump[] { outPump, errPump, inPump })
			if (pump != null)
				pump.finish();
		cmd.setExecuteResult(code);
		return code;
	}

	private static boolean isBrokenPipe(Exception e) {
		return e instanceof IOException && e.getMessage() != null
				&& (e.getMessage().contains("Broken pipe") || e.getMessage().contains("Stream closed"));
	}

	/** Thrown by an output stream to end the command early, without it counting as a failure. */
	static class StopRequest extends IOException {
		private static final long serialVersionUID = 1L;
	}

	/** Copies one stream of the process in a thread of its own; a failure kills the process and is rethrown by finish. */
	private static class Pump extends Thread {
		private final Process p;
		private InputStream from;
		private OutputStream to;
		private CallBack2<OutputStream> writer;
		private Exception failure;

		Pump(Process p, InputStream from, OutputStream to) {
			this.p = p;
			this.from = from;
			this.to = to;
			start();
		}

		Pump(Process p, CallBack2<OutputStream> writer) {
			this.p = p;
			this.writer = writer;
			start();
		}

		@Override
		public void run() {
			try {
				if (writer != null) {
					try (OutputStream stdin = p.getOutputStream()) {
						writer.onCallBack(stdin);
					}
				} else {
					byte[] buf = new byte[8192];
					int n;
					while ((n = from.read(buf)) >= 0) {
						to.write(buf, 0, n);
						to.flush();
					}
				}
			} catch (Exception e) {
				failure = e;
				if (writer == null)
					p.destroyForcibly();
			}
		}

		void finish() throws Exception {
			join();
			// The command closing its input early (a broken pipe) is the command's business: its exit code tells.
			if (failure != null && !(failure instanceof StopRequest) && !isBrokenPipe(failure))
				throw failure;
		}
	}
}
