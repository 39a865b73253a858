package com.fenvaza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import com.fenvaza.util.io.PipeWithLimit;

public class CommandLineTest {
	public static class Options {
		boolean leading;
		int cleared;
		public void setLeading(boolean leading) { this.leading = leading; }
		public void clear() { cleared++; }
	}

	@Test
	public void optionsSetOnObjectsAndRestReturned() throws Exception {
		PipeWithLimit p = new PipeWithLimit();
		Options o = new Options();
		String[] rest = CommandLineParameter.parseParam2Obj(
				new String[] { "in.txt", "-maxLen", "2kb", "-leading", "true", "-clear", "-", "out" }, p, o);
		assertArrayEquals(new String[] { "in.txt", "-", "out" }, rest);
		assertEquals(2048, p.getMaxLen());
		assertTrue(o.leading);
		assertEquals(1, o.cleared);

		try {
			CommandLineParameter.parseParam2Obj(new String[] { "-noSuchOption", "1" }, p);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("-noSuchOption"));
		}
		try {
			CommandLineParameter.parseParam2Obj(new String[] { "-maxLen" }, p);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("value"));
		}
	}

	@Test
	public void dashIsStandardInputAndOutput() throws Exception {
		File f = File.createTempFile("cmdline", ".txt");
		f.deleteOnExit();
		OutputStream out = CommandLineUtil.open4Write(f.getPath());
		out.write("abc".getBytes());
		out.close();
		assertEquals("abc", new String(Files.readAllBytes(f.toPath())));

		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		try {
			System.setIn(new ByteArrayInputStream("typed".getBytes()));
			java.io.ByteArrayOutputStream captured = new java.io.ByteArrayOutputStream();
			System.setOut(new PrintStream(captured, true));
			InputStream in = CommandLineUtil.open4Read("-");
			byte[] b = new byte[5];
			assertEquals(5, in.read(b));
			PrintStream ps = CommandLineUtil.open4Write2("-");
			ps.print(new String(b));
			ps.close();
			// closing the stream for "-" leaves standard output usable
			System.out.print("!");
			assertFalse(System.out.checkError());
			assertEquals("typed!", captured.toString());
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
	}
}
