package com.fenvaza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.quavibex.search.domain.ProcessingExtraInfo;

public class PCNGUtilTest {

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void hexAndBinaryNumbers() throws Exception {
		byte[] bb = { 0, 15, 16, (byte) 0xab, (byte) 0xff };
		assertEquals("000f10abff", PCNGUtil.bytesToHex(bb));
		assertArrayEquals(bb, PCNGUtil.hexToBytes("000F10ABff"));
		for (String bad : new String[] { "abc", "0g" }) {
			try {
				PCNGUtil.hexToBytes(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, PCNGUtil.intToBytes(0x01020304));
		assertEquals(0xfffffffeL, PCNGUtil.readLittleEndian(new ByteArrayInputStream(new byte[] { (byte) 0xfe, -1, -1, -1 })));
		try {
			PCNGUtil.readLittleEndian(new ByteArrayInputStream(new byte[] { 1, 2 }));
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void trueAndFalseStrings() {
		for (String s : new String[] { "true", " TRUE ", "yes", "Y", "on", "1" })
			assertTrue(s, PCNGUtil.isTrue(s) && PCNGUtil.isTrueString(s) && !PCNGUtil.isFalseString(s));
		for (String s : new String[] { "false", "No", "off", "0", " n" })
			assertTrue(s, !PCNGUtil.isTrue(s) && PCNGUtil.isFalseString(s));
		for (String s : new String[] { null, "", "maybe", "2" })
			assertFalse(s, PCNGUtil.isTrue(s) || PCNGUtil.isTrueString(s) || PCNGUtil.isFalseString(s));
	}

	@Test
	public void namesAndText() {
		assertEquals("a_b.c-d_e", PCNGUtil.toSafeFileName("a b.c-d/e", false));
		assertEquals("a_b_c-d_e", PCNGUtil.toSafeFileName("a b.c-d/e", true));
		assertEquals("email_server_1", PCNGUtil.toSafeTypeName("email-server.1"));
		assertEquals("/x.y/rec.pcng.generated.mp3", PCNGUtil.replaceSuffix("/x.y/rec.flv", "pcng.generated.mp3"));
		assertEquals("/x.y/rec.txt", PCNGUtil.replaceSuffix("/x.y/rec", "txt"));
		assertEquals("a b c d", PCNGUtil.replaceNewLines("a\r\nb\nc\rd", " "));
		assertEquals("> a\n> b\n", PCNGUtil.prependToLines("> ", "a\nb\n"));
		assertEquals("a-1-b", PCNGUtil.join2(new Object[] { "a", 1, "b" }, "-"));
		assertEquals("x\ny", PCNGUtil.join(Arrays.asList("x", "y"), "\n"));
		assertArrayEquals(new String[] { "b" }, PCNGUtil.shift(new String[] { "a", "b" }, 1));
		assertEquals("mail.example.com", PCNGUtil.normalizeDNSName(" Mail.Example.COM. "));
		ObjectCallBack<String, String> resolver = new ObjectCallBack<String, String>() {
			public String get(String key) {
				return key.equals("host") ? "h$1" : null;
			}
		};
		assertEquals("http://h$1/${none}", PCNGUtil.replaceRef("http://" + PCNGUtil.makeRefKey("host") + "/${none}", resolver));
		assertEquals("plain", PCNGUtil.replaceRef("plain", resolver));
	}

	@Test
	public void streamBounds() throws Exception {
		InputStream s = in("12:rest");
		assertEquals("12", new String(PCNGUtil.readTill(s, ':', 32L)));
		assertEquals("rest", new String(PCNGUtil.readAll(s)));
		assertNull(PCNGUtil.readTill(in("123456"), ':', 3));
		assertNull(PCNGUtil.readTill(in("123"), ':', 0));
		assertEquals("line", PCNGUtil.readLine(in("line\r\nnext")));
		assertNull(PCNGUtil.readLine(in("")));

		ObjectHolder<Long> total = new ObjectHolder<Long>(0L);
		assertEquals(3, PCNGUtil.search(in("xaaaab"), "aab".getBytes(), 0, total));
		assertEquals(6L, (long) total.value);
		assertEquals(-1, PCNGUtil.search(in("abcdef"), "zz".getBytes(), 2, total));
		assertEquals(6L, (long) total.value);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3, PCNGUtil.readAll(in("abcdef"), out, 3));
		assertEquals("abc", out.toString());
		byte[] buf = new byte[4];
		assertEquals(2, PCNGUtil.readAll(in("ab"), buf));
		InputStream t = in("abcdef");
		PCNGUtil.skip(t, 4);
		assertEquals('e', t.read());
		try {
			PCNGUtil.skip(t, 5);
			fail();
		} catch (EOFException expected) {
		}

		File dir = Files.createTempDirectory("pcngutil").toFile();
		File deep = new File(dir, "a/b/site.jsp");
		deep.getParentFile().mkdirs();
		Files.write(deep.toPath(), "x".getBytes());
		assertEquals(deep, PCNGUtil.search(dir, "site.jsp"));
		assertNull(PCNGUtil.search(dir, "other.jsp"));
		File moved = new File(dir, "moved.jsp");
		assertTrue(PCNGUtil.moveFile(deep, moved));
		assertEquals("x", PCNGUtil.readAll(moved));
		assertFalse(PCNGUtil.moveFile(deep, moved));
	}

	@Test
	public void timeDisplay() {
		assertEquals("1h 2m", TimeDisplayUtil.toLengthString(3723004));
		assertEquals("1h", TimeDisplayUtil.toLengthString(3600004));
		assertEquals("750ms", TimeDisplayUtil.toLengthString(750));
		assertEquals("1d 1h 3s 4ms", TimeDisplayUtil.toLengthString(90003004, TimeDisplayUtil.COMPACT_DISPLAY_ALL));
		assertEquals("1 minute 2 seconds", TimeDisplayUtil.toLengthString(62000, TimeDisplayUtil.HUMAN_READABLE));
		assertEquals("0ms", TimeDisplayUtil.toLengthString(0));
		assertEquals("-3723004ms (-1h 2m 3s 4ms)", TimeDisplayUtil.toLengthString4Debug(-3723004));

		ProcessingExtraInfo info = new ProcessingExtraInfo();
		info.setPercentageFinished(42.5f);
		info.setEstimatedFinishedTimeInMS(-3000);
		assertEquals("42.5% finished, eta -3s", info.toString());
	}
}
