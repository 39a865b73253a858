package com.fenvaza.resourceLocators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenvaza.media.util.TestAudio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReliableInputStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Serves the given contents, one per opening (the last one again after that); the first
	 * opening breaks after failAfter bytes.
	 */
	static class FlakyLocator implements InputStreamResourceLocator {
		final byte[][] contents;
		final int failAfter;
		int opens;

		FlakyLocator(int failAfter, byte[]... contents) {
			this.failAfter = failAfter;
			this.contents = contents;
		}

		@Override
		public InputStream seekCurrentInputStream() throws Exception {
			InputStream in = new ByteArrayInputStream(contents[Math.min(opens, contents.length - 1)]);
			if (opens++ > 0) {
				return in;
			}
			return new FilterInputStream(in) {
				int served;

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (served >= failAfter) {
						throw new IOException("connection reset");
					}
					int n = super.read(b, off, Math.min(len, failAfter - served));
					served += n;
					return n;
				}

				@Override
				public long skip(long n) throws IOException {
					if (served >= failAfter) {
						throw new IOException("connection reset");
					}
					long k = super.skip(Math.min(n, failAfter - served));
					served += k;
					return k;
				}
			};
		}

		@Override
		public String getDescriptiveFileName() {
			return "flaky";
		}
	}

	/** A source failing mid-way is reopened through its locator and reads and skips replayed. */
	@Test
	public void reopensAndReplays() throws Exception {
		byte[] data = ReliableStreamsTest.bytes(1000);
		FlakyLocator loc = new FlakyLocator(330, data);
		ReliableInputStream ris = new ReliableInputStream(loc);
		ris.setLpWaitCount(3);
		ris.setRetryInterval(1);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		got.write(buf, 0, ris.read(buf, 0, 100));
		assertEquals(50, ris.skip(50));
		int n;
		while ((n = ris.read(buf, 0, 100)) > 0) {
			got.write(buf, 0, n);
		}
		ris.close();
		assertEquals(2, loc.opens);
		assertEquals(950, ris.getTotalBytesRead());
		byte[] expected = new byte[950];
		System.arraycopy(data, 0, expected, 0, 100);
		System.arraycopy(data, 150, expected, 100, 850);
		assertArrayEquals(expected, got.toByteArray());
	}

	/** A skip broken off mid-way goes on from where it got to on the reopened source. */
	@Test
	public void skipResumesAfterReopen() throws Exception {
		byte[] data = ReliableStreamsTest.bytes(2000);
		ReliableInputStream ris = new ReliableInputStream(new FlakyLocator(700, data));
		ris.setLpWaitCount(3);
		ris.setRetryInterval(1);
		assertEquals(100, ris.read(new byte[100], 0, 100));
		assertEquals(1000, ris.skip(1000));
		assertEquals(data[1100] & 0xFF, ris.read());
		ris.close();
	}

	/** A skip recorded before the first read is replayed in full on a source that skips in steps. */
	@Test
	public void replaysSkipInFull() throws Exception {
		final byte[] data = ReliableStreamsTest.bytes(2000);
		ReliableInputStream ris = new ReliableInputStream(new InputStreamResourceLocator() {
			@Override
			public InputStream seekCurrentInputStream() throws Exception {
				return new FilterInputStream(new ByteArrayInputStream(data)) {
					@Override
					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 256));
					}
				};
			}

			@Override
			public String getDescriptiveFileName() {
				return "steps";
			}
		});
		assertEquals(1000, ris.skip(1000));
		assertEquals(data[1000] & 0xFF, ris.read());
		ris.close();
	}

	/** A missing source fails at once; a reopened source too short to replay to the position fails. */
	@Test
	public void missingOrShortSource() throws Exception {
		ReliableInputStream missing = new ReliableInputStream(new InputStreamResourceLocator() {
			@Override
			public InputStream seekCurrentInputStream() throws Exception {
				throw new FileNotFoundException("gone");
			}

			@Override
			public String getDescriptiveFileName() {
				return "gone";
			}
		});
		missing.setLpWaitCount(3);
		try {
			missing.read();
			fail();
		} catch (FileNotFoundException expected) {
		}

		ReliableInputStream ris = new ReliableInputStream(new FlakyLocator(200, ReliableStreamsTest.bytes(1000), ReliableStreamsTest.bytes(100)));
		ris.setLpWaitCount(3);
		ris.setRetryInterval(1);
		byte[] buf = new byte[150];
		assertEquals(150, ris.read(buf, 0, 150));
		try {
			ris.read(buf, 0, 150);
			fail();
		} catch (Failed2RePositionStreamException expected) {
		}
	}

	/** ReliableAudioInputStream over a window of a wave file reads the window. */
	@Test
	public void audioWindowThroughReliableStream() throws Exception {
		byte[] pcm = TestAudio.tone(16000, 3000);
		File wav = TestAudio.wave(tmp.newFile("a.wav"), 8000, pcm);
		ReliableAudioInputStream rais = new ReliableAudioInputStream(new AudioResourceLocator_File(wav).createRelative(250, 500));
		assertEquals(8000f, rais.getFormat().getSampleRate(), 0f);
		assertArrayEquals(Arrays.copyOfRange(pcm, 4000, 12000), ReliableStreamsTest.readAll(rais, 1000));
	}
}
