package com.fenvaza.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The StreamEncryption command as a user runs it, with a key pair made by ssh-keygen -m PEM.
 */
public class StreamEncryptionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String err;

	/** Runs the command with stdin from the bytes; returns stdout, leaves stderr in err. */
	private byte[] run(byte[] stdin, int expectedExit, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = StreamEncryption.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).start();
		try (OutputStream os = p.getOutputStream()) {
			os.write(stdin);
		}
		ByteArrayOutputStream errOut = new ByteArrayOutputStream();
		Thread t = new Thread(() -> copy(p.getErrorStream(), errOut));
		t.start();
		byte[] out = p.getInputStream().readAllBytes();
		t.join();
		err = errOut.toString();
		assertEquals(err, expectedExit, p.waitFor());
		return out;
	}

	private static void copy(InputStream in, OutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void encryptsAndDecryptsWithSshKeys() throws Exception {
		File key = new File(tmp.getRoot(), "key");
		assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-C", "test", "-f", key.getPath())
				.inheritIO().start().waitFor());
		byte[] clear = new byte[100000];
		new Random(1).nextBytes(clear);

		byte[] enc = run(clear, 0, "-e", key.getPath() + ".pub");
		assertTrue(new String(enc, 0, 8).startsWith("KeY_256:"));
		assertArrayEquals(clear, run(enc, 0, "-d", key.getPath()));

		// the key from the console: the base64 of the .pub line, the PEM body on one line; files as arguments
		File clearFile = new File(tmp.getRoot(), "clear");
		Files.write(clearFile.toPath(), clear);
		String pubLine = new String(Files.readAllBytes(new File(key.getPath() + ".pub").toPath())).split(" ")[1] + "\n";
		File encFile = new File(tmp.getRoot(), "clear.enc");
		run(pubLine.getBytes(), 0, "-e", "-", clearFile.getPath(), encFile.getPath());
		assertTrue(err.contains("Key data: "));
		String pem = new String(Files.readAllBytes(key.toPath())).replaceAll("-----[A-Z ]*-----|\\s", "") + "\n";
		assertArrayEquals(clear, run(pem.getBytes(), 0, "-q", "-d", "-", encFile.getPath()));
		assertFalse(err.contains("Key data"));

		// a wrong input and too few arguments
		run("not encrypted: at all".getBytes(), 1, "-d", key.getPath());
		assertTrue(err.contains("Expecting KeY_"));
		run(new byte[0], 1, "-e");
		assertTrue(err.startsWith("Usage: java " + StreamEncryption.class.getName()));
	}
}
