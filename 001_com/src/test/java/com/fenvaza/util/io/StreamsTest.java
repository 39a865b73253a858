package com.fenvaza.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.media.util.ChainedAudioInputStream;

public class StreamsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] bytes(int from, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
		return b;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	@Test
	public void streamsStopAtTheirBoundsAndCloseOnlyWhatTheyOwn() throws Exception {
		assertArrayEquals(bytes(0, 10), readAll(new SubPortionInputStream(new ByteArrayInputStream(bytes(0, 50)), 10)));
		SubPortionInputStream sub = new SubPortionInputStream(new ByteArrayInputStream(bytes(0, 50)), 10);
		assertEquals(4, sub.skip(4));
		assertEquals(4, sub.read());
		assertEquals(5, sub.read(new byte[100], 0, 100));
		assertEquals(-1, sub.read());
		// unknown length (negative): read to the end
		assertEquals(50, readAll(new SubPortionInputStream(new ByteArrayInputStream(bytes(0, 50)), -1)).length);

		// slices of one shared file, read in turns, each get their own bytes
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes(0, 100));
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		InputStream a = new WrappedInputStream(new RandomAccessFileInputStream(raf, 10, 5), true);
		InputStream b = new RandomAccessFileInputStream(raf, 60, 0);
		byte[] buf = new byte[3];
		assertEquals(3, a.read(buf));
		assertEquals(60, b.read());
		assertArrayEquals(bytes(10, 3), buf);
		assertArrayEquals(bytes(13, 2), readAll(a));
		a.close();
		assertArrayEquals(bytes(61, 39), readAll(b));
		raf.seek(95); // the plain form reads on from the file's own position
		assertArrayEquals(bytes(95, 5), readAll(new RandomAccessFileInputStream(raf)));
		b.close();
		try {
			raf.length();
			fail("closing the stream closes the file");
		} catch (IOException expected) {
		}

		ByteArrayOutputStream sink = new ByteArrayOutputStream() {
			@Override
			public void close() {
				throw new IllegalStateException("owner closes it");
			}
		};
		LengthTrackedOutputStream out = new LengthTrackedOutputStream(new WrappedOutputStream(sink, true));
		out.write(7);
		out.write(bytes(0, 20), 5, 10);
		assertEquals(11, out.resetBytesWritten());
		out.write(bytes(0, 4));
		assertEquals(4, out.resetBytesWritten());
		out.close();
		assertEquals(15, sink.size());
	}

	@Test
	public void chainedAudioReadsBothStreamsInTurn() throws Exception {
		AudioFormat fmt = new AudioFormat(8000, 16, 1, true, false);
		AudioInputStream s1 = new AudioInputStream(new ByteArrayInputStream(bytes(0, 40)), fmt, 20);
		AudioInputStream s2 = new AudioInputStream(new ByteArrayInputStream(bytes(40, 20)), fmt, 10);
		ChainedAudioInputStream chained = new ChainedAudioInputStream(s1, s2);
		assertEquals(30, chained.getFrameLength());
		assertArrayEquals(bytes(0, 60), readAll(chained));
	}

	@Test
	public void dumpedFileReceiverWritesAChunkAtItsOffsetAndPrintsItsMd5() throws Exception {
		File jar = tmp.newFile("receiver.jar");
		try (OutputStream o = Files.newOutputStream(jar.toPath())) {
			ClassDump.dump(FileReceiver.class, o);
		}
		File target = new File(tmp.getRoot(), "target.bin");
		byte[] chunk = bytes(3, 200);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", jar.getPath(),
				FileReceiver.class.getName(), "1000", "300", target.getPath()).start();
		try (OutputStream stdin = new GZIPOutputStream(p.getOutputStream())) {
			stdin.write(chunk);
		}
		String printed = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(new String(p.getErrorStream().readAllBytes()), 0, p.waitFor());
		assertEquals(FileReceiver.hexDigits(MessageDigest.getInstance("MD5").digest(chunk)), printed);
		byte[] written = Files.readAllBytes(target.toPath());
		assertEquals(1000, written.length);
		byte[] at300 = new byte[200];
		System.arraycopy(written, 300, at300, 0, 200);
		assertArrayEquals(chunk, at300);
		assertEquals("00ff10", FileReceiver.hexDigits(new byte[] { 0, -1, 16 }));
	}
}
