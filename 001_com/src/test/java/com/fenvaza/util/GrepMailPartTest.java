package com.fenvaza.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * GrepMailPart as a user runs it, on a multipart message written where it reads: /tmp/1.
 */
public class GrepMailPartTest {
	private static final String MSG = String.join("\n",
			"From: ann@example.org",
			"Content-Type: multipart/mixed; boundary=\"b1\"",
			"",
			"preamble",
			"--b1",
			"Content-Type: text/plain",
			"Content-Transfer-Encoding: 7bit",
			"",
			"Hello Bob,",
			"  the logo follows.",
			"--b1",
			"Content-Type: application/pdf",
			"Content-Transfer-Encoding: base64",
			"",
			"JVBERi0xLjQ=",
			"--b1",
			"Content-Type: image/png",
			"Content-Transfer-Encoding: base64",
			"",
			"iVBORw0KGgo=",
			"AAAADUlIRFI=",
			"--b1--",
			"");

	private String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = GrepMailPart.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor(30, TimeUnit.SECONDS);
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void printsTheBodiesOfTheWantedParts() throws Exception {
		File in = new File("/tmp/1");
		File saved = in.exists() ? File.createTempFile("grepmailpart", ".saved") : null;
		if (saved != null) {
			Files.copy(in.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try {
			Files.write(in.toPath(), MSG.getBytes("US-ASCII"));
			assertEquals("iVBORw0KGgo=\nAAAADUlIRFI=\n", run("image/png", "base64"));
			assertEquals("JVBERi0xLjQ=\n", run("application/pdf", "base64"));
			assertEquals("Hello Bob,\nthe logo follows.\n", run("text/plain", "7bit"));
			// both headers must match
			assertEquals("", run("text/plain", "base64"));
			// header values folded onto the next line
			Files.write(in.toPath(), String.join("\n", "--b1", "Content-Type:", " text/html", "Content-Transfer-Encoding:", " 7bit", "",
					"<p>hi</p>", "--b1", "Content-Type: image/png", "Content-Transfer-Encoding: base64", "", "iVBORw0KGgo=", "--b1--", "")
					.getBytes("US-ASCII"));
			assertEquals("iVBORw0KGgo=\n", run("image/png", "base64"));
		} finally {
			if (saved != null) {
				Files.move(saved.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				in.delete();
			}
		}
	}
}
