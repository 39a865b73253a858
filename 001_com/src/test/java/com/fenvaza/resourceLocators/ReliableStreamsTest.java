package com.fenvaza.resourceLocators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.fenvaza.media.util.TestAudio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReliableStreamsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	static byte[] readAll(InputStream in, int chunk) throws IOException {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[chunk];
		int n;
		while ((n = in.read(buf, 0, chunk)) > 0) {
			got.write(buf, 0, n);
		}
		in.close();
		return got.toByteArray();
	}

	/** What CachedInputStream reads lands in its cache file once verified; a rejected copy is dropped. */
	@Test
	public void cachedStreamWritesWhatItReads() throws Exception {
		byte[] data = bytes(5000);
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		File target = new File(tmp.getRoot(), "cache/a.wav");
		CachedInputStream cis = new CachedInputStream(new ByteArrayInputStream(data), "test", target, md5);
		assertEquals(data[0] & 0xFF, cis.read());
		byte[] rest = readAll(cis, 700);
		assertEquals(4999, rest.length);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));

		File rejected = new File(tmp.getRoot(), "cache/b.wav");
		cis = new CachedInputStream(new ByteArrayInputStream(data), "test", rejected, "0123");
		try {
			readAll(cis, 700);
			fail("the copy does not match its sum");
		} catch (IOException expected) {
		}
		assertFalse(rejected.exists());
		for (String name : target.getParentFile().list()) {
			assertFalse(name, name.contains(".cache.in.progress."));
		}
	}

	/** A window of a wave file starts and ends where asked. */
	@Test
	public void audioWindow() throws Exception {
		byte[] pcm = TestAudio.tone(16000, 3000);
		File wav = TestAudio.wave(tmp.newFile("a.wav"), 8000, pcm);
		AudioResourceLocator_File whole = new AudioResourceLocator_File(wav);
		assertEquals(2000, whole.getAudioLengthInMS());
		assertEquals(1750, whole.createRelative(250, -1).getAudioLengthInMS());

		RelativeStreamPositionedAudioResource window = whole.createRelative(250, 500);
		assertEquals(500, window.getAudioLengthInMS());
		assertEquals(8000f, window.getFormat().getSampleRate(), 0f);
		assertArrayEquals(Arrays.copyOfRange(pcm, 4000, 12000), readAll(window.seekCurrentAudioInputStream(), 1000));
	}
}
