package com.fenvaza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.util.io.MultiThreadedScp;
import com.fenvaza.util.io.PipeWithLimit;
import com.fenvaza.util.tools.FileAppendingTool;

/** Each typed command run as its own java process, in a temp folder, the way a shell user runs it. */
public class TypedCommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int code;
	private String out, err;

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	/** Runs main of c with args, stdin from the file stdin (none when null); sets code, out and err. */
	private void run(String stdin, Class<?> c, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), c.getName()));
		cmd.addAll(Arrays.asList(args));
		File o = new File(tmp.getRoot(), "stdout"), e = new File(tmp.getRoot(), "stderr");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(o).redirectError(e);
		pb.redirectInput(stdin == null ? new File("/dev/null") : new File(tmp.getRoot(), stdin));
		Process p = pb.start();
		assertTrue("finished", p.waitFor(60, TimeUnit.SECONDS));
		code = p.exitValue();
		out = read("stdout");
		err = read("stderr");
	}

	@Test
	public void md5SumPrintsAndCachesSums() throws Exception {
		file("a.txt", "hello\n");
		File old = file("old.txt", "changed since the cache was written");
		old.setLastModified(System.currentTimeMillis() - 3600 * 1000L);
		file("old.txt.md5sum", "0123456789abcdef0123456789abcdef");
		run(null, MD5Sum.class, "a.txt", "old.txt", "nosuch.txt");
		assertEquals(err, 0, code);
		assertEquals("b1946ac92492d2347c6235b4d2611184 a.txt (cached enabled)\n"
				+ "0123456789abcdef0123456789abcdef old.txt (cached enabled)\n"
				+ "null nosuch.txt (cached enabled)\n", out);
		assertEquals("b1946ac92492d2347c6235b4d2611184", read("a.txt.md5sum"));
		assertFalse(new File(tmp.getRoot(), "nosuch.txt.md5sum").exists());
	}

	@Test
	public void jGrepMatchesAcrossJoinedLines() throws Exception {
		file("g.txt", "foo bar\nbaz qux\n");
		run(null, JGrep.class, "-i", "g.txt", "-lineCross", "2", "-lineJoin", " ", "bar baz");
		assertEquals(err, 0, code);
		assertEquals("bar baz\n", out);
		run("g.txt", JGrep.class, "qux");
		assertEquals("qux\n", out);
		run("g.txt", JGrep.class, "nothing");
		assertEquals(2, code);
		run(null, JGrep.class, "-dotall");
		assertEquals(1, code);
		assertTrue(err, err.startsWith("Usage"));
	}

	@Test
	public void jStackFilterPrintsOnlyStacksOfInterest() throws Exception {
		String blocked = "\"worker-1\" #12 prio=5 tid=0x1 nid=0x2 waiting for monitor entry\n"
				+ "   java.lang.Thread.State: BLOCKED (on object monitor)\n\tat com.acme.Foo.bar(Foo.java:10)\n";
		file("js.txt", blocked + "\n\"sleeper\" #13 prio=5 tid=0x1 nid=0x3 waiting on condition\n"
				+ "   java.lang.Thread.State: TIMED_WAITING (sleeping)\n\tat java.lang.Thread.sleep(Native Method)\n\n"
				+ "\"runner\" #14 prio=5 tid=0x1 nid=0x4 runnable\n   java.lang.Thread.State: RUNNABLE\n"
				+ "\tat com.acme.Io.read(Io.java:5)\n\n");
		run("js.txt", JStackFilter.class, "-ignoredCall", "com.acme.Io.read", "-", "out.txt");
		assertEquals(err, 0, code);
		assertEquals(blocked, read("out.txt"));
		assertTrue(err, err.contains("Ignored stacks: 2. Printed stacks: 1"));
		run(null, JStackFilter.class, "-noSuchOption", "x", "js.txt");
		assertNotEquals(0, code);
		assertTrue(err, err.contains("Unknown option -noSuchOption"));
	}

	@Test
	public void whiteSpaceVerifierExitsOneOnSpaces() throws Exception {
		file("clean.txt", "clean\n\nlines\n");
		File bad = file("bad.txt", "ok\n  leading\ntrailing \n");
		run(null, WhiteSpaceVerifier.class, "-checkLeading", "true", "clean.txt", "bad.txt");
		assertEquals(1, code);
		assertEquals(bad.getAbsolutePath() + ":2: has leading spaces\n" + bad.getAbsolutePath()
				+ ":3: has trailing spaces\n", err);
		run(null, WhiteSpaceVerifier.class, "clean.txt");
		assertEquals(err, 0, code);
	}

	@Test
	public void pipeWithLimitFailsPastMaxLen() throws Exception {
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		Files.write(new File(tmp.getRoot(), "in.bin").toPath(), data);
		run("in.bin", PipeWithLimit.class, "-maxLen", "10kb");
		assertEquals(err, 0, code);
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "stdout").toPath()));
		run("in.bin", PipeWithLimit.class, "-maxLen", "2kb");
		assertNotEquals(0, code);
		assertTrue(err, err.contains("Max read length 2048 reached"));
	}

	@Test
	public void fileAppendingToolJoinsUnlessContained() throws Exception {
		file("cert", "CERT\n");
		file("root", " ROOT\n");
		run(null, FileAppendingTool.class, "cert", "root", "joined");
		assertEquals(err, 0, code);
		assertEquals("CERT\nROOT\n", read("joined"));
		run(null, FileAppendingTool.class, "joined", "root", "again");
		assertEquals(err, 0, code);
		assertFalse(new File(tmp.getRoot(), "again").exists());
		run(null, FileAppendingTool.class, "cert", "root");
		assertEquals(1, code);
		assertTrue(err, err.startsWith("Usage"));
	}

	@Test
	public void preprocessVelocityTemplateJoinsInstructionLines() throws Exception {
		file("t.vm", "Hello $name\n  #if($x)\n   yes\n  #end\n\n#set($a=1)\nbye\n");
		run(null, PreprocessVelocityTemplate.class, "t.vm", "t.out");
		assertEquals(err, 0, code);
		assertEquals("Hello $name #if($x)\nyes #end\n\n#set($a=1)\nbye", read("t.out"));
		run(null, PreprocessVelocityTemplate.class, "nosuch.vm", "n.out");
		assertNotEquals(0, code);
		assertFalse(new File(tmp.getRoot(), "n.out").exists());
	}

	/** Reads the fixed file /tmp/1 (whatever was there is put back). */
	@Test
	public void areaCodeManagerReadsTabSeparatedCodes() throws Exception {
		File f = new File("/tmp/1");
		byte[] before = f.exists() ? Files.readAllBytes(f.toPath()) : null;
		try {
			Files.write(f.toPath(), "416\tCanada-Ontario\t647/437\tToronto\n617\tMassachusetts\t-\tBoston\n999\tshort line\n".getBytes());
			AreaCodeManager.main(new String[0]);
		} finally {
			if (before == null)
				f.delete();
			else
				Files.write(f.toPath(), before);
		}
		AreaCodeManager m = AreaCodeManager.getInstance();
		assertEquals("416 Canada Ontario null overlays [647, 437]", m.get("416").toString());
		assertEquals("617 USA Massachusetts null", m.get("617").toString());
		assertNull(m.get("999"));
	}

	/** The remote host is a sshd of Debian's openssh-server that the test starts on a free localhost port. */
	@Test
	public void multiThreadedScpCopiesOverSsh() throws Exception {
		String dir = tmp.getRoot().getAbsolutePath();
		for (String key : new String[] { "host_key", "id" })
			assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/" + key)
					.inheritIO().start().waitFor());
		Files.copy(new File(dir, "id.pub").toPath(), new File(dir, "authorized_keys").toPath());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		file("sshd_config", "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + dir + "/host_key\nAuthorizedKeysFile "
				+ dir + "/authorized_keys\nPidFile none\nStrictModes no\nPermitRootLogin yes\n");
		file("ssh_config", "Host *\n Port " + port + "\n IdentityFile " + dir + "/id\n StrictHostKeyChecking no\n"
				+ " UserKnownHostsFile /dev/null\n BatchMode yes\n LogLevel ERROR\n");
		new File("/run/sshd").mkdirs(); // sshd's privilege separation folder
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config")
				.redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
		try {
			for (int i = 0;; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					if (i > 100)
						fail(read("sshd.log"));
					Thread.sleep(100);
				}
			}
			byte[] data = new byte[5000];
			new Random(2).nextBytes(data);
			Files.write(new File(dir, "src.bin").toPath(), data);
			// ssh takes options after the host name: the server part names ssh's config file.
			run(null, MultiThreadedScp.class, "-chunkSize", "2kb", "src.bin", "localhost -F " + dir + "/ssh_config:" + dir + "/dst.bin");
			assertEquals(err, 0, code);
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "dst.bin").toPath()));
			assertTrue(err, err.contains("Finished thread-3"));
		} finally {
			sshd.destroy();
		}
		run(null, MultiThreadedScp.class, "src.bin");
		assertEquals(1, code);
		assertTrue(err, err.startsWith("Usage"));
	}
}
