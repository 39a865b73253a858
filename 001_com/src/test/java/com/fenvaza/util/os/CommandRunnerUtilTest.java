package com.fenvaza.util.os;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Test;

import com.fenvaza.util.CallBack2;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectCallBack;

public class CommandRunnerUtilTest {

	@Test
	public void exitCodesAndOutput() throws Exception {
		assertEquals("a b\n", CommandRunnerUtil.execute4Output(ExternalCmd.fromAbsoluteSafeCmd("echo  a   b")));
		assertEquals("x|y\n", CommandRunnerUtil.execute4Output(new ExternalCmd(true, "echo x | tr -d '\\n'; echo '|y'")));
		ExternalCmd missing = new ExternalCmd("no-such-command-pcng");
		assertEquals(127, CommandRunnerUtil.executeCmd(missing));
		assertEquals(127, missing.getExecuteResult());

		ExternalCmd failing = new ExternalCmd(true, "echo out; echo err >&2; exit 3");
		try {
			CommandRunnerUtil.execute4BothOutput(failing);
			fail();
		} catch (CommandFailedException e) {
			assertEquals(3, e.getExitCode());
			assertEquals("out\nerr\n", e.getPossibleOutput());
		}
		assertEquals(3, failing.getExecuteResult());
		ExternalCmd dig = new ExternalCmd("sh", "-c", "exit 9");
		try {
			CommandRunnerUtil.execute4Output(dig);
			fail();
		} catch (CommandFailedException e) {
			assertEquals(9, dig.getExecuteResult());
		}
		dig.appendParams(new Object[] { "ignored" });
		assertEquals("sh -c exit 9 ignored", dig.toString());
	}

	@Test
	public void inputLinesAndTimeout() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandRunnerUtil.execute(new ByteArrayInputStream("abc".getBytes()), ExternalCmd.fromAbsoluteSafeCmd("tr a-z A-Z"), out);
		assertEquals("ABC", out.toString());
		try {
			CommandRunnerUtil.execute(new ByteArrayInputStream(new byte[0]), new ExternalCmd(true, "exit 2"), out);
			fail();
		} catch (CommandFailedException expected) {
		}

		byte[] md5 = new CommandRunner_LinuxShell().executeCmd(new CallBack2<OutputStream>() {
			public void onCallBack(OutputStream o) throws Exception {
				o.write("hello\n".getBytes());
			}
		}, new ExternalCmd(true, "md5sum | cut -d' ' -f1"));
		assertEquals("b1946ac92492d2347c6235b4d2611184", new String(md5).trim());

		final int[] lines = { 0 };
		CommandRunnerUtil.executeCmd(new ExternalCmd("yes"), new ObjectCallBack<String, Boolean>() {
			public Boolean get(String line) {
				assertEquals("y", line);
				return ++lines[0] < 3 ? null : false;
			}
		});
		assertEquals(3, lines[0]);
		// a last line without a newline is handed on too
		final StringBuilder got = new StringBuilder();
		CommandRunnerUtil.executeCmd(new ExternalCmd(true, "printf 'a\\nb'"), new ObjectCallBack<String, Boolean>() {
			public Boolean get(String line) {
				got.append(line).append(';');
				return null;
			}
		});
		assertEquals("a;b;", got.toString());

		long start = System.currentTimeMillis();
		assertNotEquals(0, CommandRunnerUtil.executeCmd(ExternalCmd.fromAbsoluteSafeCmd("sleep 20"), null, 300, null));
		assertTrue(System.currentTimeMillis() - start < 10000);

		assertNull(CommandRunner_LinuxShell.findUnSafeChar("mail-1.example.com"));
		assertEquals(Character.valueOf(';'), CommandRunner_LinuxShell.findUnSafeChar("a.com;rm"));
	}
}
