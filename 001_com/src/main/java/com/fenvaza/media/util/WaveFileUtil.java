/*
 * Static helpers for PCM WAV audio: they turn frame or byte counts into milliseconds and back,
 * read the data size from a header, make cheap plausibility checks, average byte magnitude and
 * rewrite header size fields. Every stream-based length query ends in
 * AbstractAudioResourceLocator.getAudioLengthInMS(AudioInputStream). The File, URL and locator
 * overloads open a stream and close it; the stream overload leaves closing to the caller. A static
 * flag shared by all callers adds a RIFF signature check to header reading and wave checks.
 */
package com.fenvaza.media.util;

import com.fenvaza.resourceLocators.AbstractAudioResourceLocator;
import com.fenvaza.resourceLocators.AudioResourceLocator;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.closers.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.lang.ArrayUtils;

public class WaveFileUtil {

	/**
	 * Unchecked, so methods can throw it without declaring it.
	 */
	public static class InvalidWaveFileException extends RuntimeException {
		public InvalidWaveFileException() {
			super();
		}

		public InvalidWaveFileException(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidWaveFileException(String message) {
			super(message);
		}

		public InvalidWaveFileException(Throwable cause) {
			super(cause);
		}
	}

	public static final int CHUNK_LEN_IN_MS = 100;
	public static final int LEN_PER_SEC_IN_BYTES = 16000;
	public static final int CHUNK_LEN_IN_BYTES = 160;
	public static final String RIFF = "RIFF";
	public static final byte[] RIFF_BYTES = RIFF.getBytes();
	/**
	 * Shared by every caller in the JVM; when true, getWaveLengthInBytesByHeader and
	 * doesItLookLikeWaveFile(File) also read the first four bytes and require them to spell RIFF.
	 */
	private static boolean deepVerifyWavData = false;

	public static final long getWaveFileLengthInMs(File waveFile) throws Exception {
		return getAudioLengthInMS(waveFile.toURI().toURL());
	}

	/**
	 * Will work only on 8000 Hz pcm wave file
	 */
	public static final long get8KWaveFileLengthInMs(File waveFile) throws Exception {
		return get8KWaveFileLengthInMs(waveFile.length());
	}

	/**
	 * Will work only on 8000 Hz pcm wave file
	 */
	public static final long get8KWaveFileLengthInMs(long fileLenInBytes) throws Exception {
		// Subtracts the header and assumes 16000 data bytes per second, multiplying by 1000 before
		// dividing so the result is not cut to whole seconds: 16044 bytes gives (16044 - 44) *
		// 1000 / 16000 = 1000 ms.
		return 1000 * (fileLenInBytes - WaveConstants.WAVE_FILE_HEADER_BYTES) / LEN_PER_SEC_IN_BYTES;
	}

	public static long getAudioLengthInMS(File f) throws Exception {
		return getAudioLengthInMS(f.toURI().toURL());
	}

	public static long getAudioLengthInMS(URL u) throws Exception {
		// Opens its own stream and closes it in finally, even when measuring throws.
		AudioInputStream ais = AudioSystem.getAudioInputStream(u);
		try {
			return getAudioLengthInMS(ais);
		} finally {
			ais.close();
		}
	}

	/**
	 * @param u
	 *            Will close the audio stream retrieved from the locator.
	 */
	public static long getAudioLengthInMS(AudioResourceLocator u) throws Exception {
		AudioInputStream ais = u.seekCurrentAudioInputStream();
		try {
			return getAudioLengthInMS(ais);
		} finally {
			ais.close();
		}
	}

	/**
	 * @param ais
	 *            Does *NOT* close the stream
	 */
	public static long getAudioLengthInMS(AudioInputStream ais) throws Exception {
		return AbstractAudioResourceLocator.getAudioLengthInMS(ais);
	}

	public static final long getWaveFileLengthInMsWithOpening(final File waveFile) throws Exception {
		return getAudioLengthInMS(waveFile.toURI().toURL());
	}

	/**
	 * !!!! Will not work if format is not pcm !!!
	 */
	public static long getAudioLengthInBytes(AudioInputStream ais) {
		try {
			AudioFormat af = ais.getFormat();
			// Checked exceptions from the length lookup are rethrown wrapped in RuntimeException,
			// so this overload declares none.
			return WaveFileUtil.getAudioLengthInBytes(af, getAudioLengthInMS(ais));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * !!!! Will not work if format is not pcm !!!
	 */
	public static long getAudioLengthInBytes(AudioFormat af, long audioLengthInMS) {
		// Adds the 44-byte header to the data size. Example: 8000 Hz, 16 bits, mono, 1000 ms gives
		// 16000 + 44 = 16044; stereo gives 32044.
		long expectedBytes = (long) (af.getSampleRate() * af.getSampleSizeInBits() * af.getChannels() * audioLengthInMS / 1000f) / 8L;
		return expectedBytes + WaveConstants.WAVE_FILE_HEADER_BYTES;
	}

	/**
	 * !!!! Will not work if format is not pcm !!!
	 */
	public static long getWaveLengthInMS(AudioFormat af, long totalAudioDataLengthInBytes) {
		// This is the inverse of the byte-length formula: 16044 bytes at 16 bits, mono and 8000 Hz
		// gives 1000 ms. Sample sizes below 8 bits make the divisor zero and throw ArithmeticException.
		return (long) ((totalAudioDataLengthInBytes - WaveConstants.WAVE_FILE_HEADER_BYTES) * 1000L / (af.getSampleSizeInBits() / 8 * af.getChannels()) / af.getSampleRate());
	}

	public static long getWaveLengthInBytesByHeader(InputStream in) throws Exception {
		// Both branches leave the stream 40 bytes in, where a canonical 44-byte header keeps the
		// data chunk size and where fixWaveHeader writes it; adding the header size back gives a
		// whole-file length.
		if (deepVerifyWavData) {

			byte[] buf = new byte[4];
			PCNGUtil.readAll(in, buf);
			if (!RIFF.equals(new String(buf))) {
				throw new RuntimeException("Expecting wave file header to start with " + RIFF);
			}
			PCNGUtil.skip(in, 36L);
		} else {
			PCNGUtil.skip(in, 40L);
		}
		return PCNGUtil.readLittleEndian(in) + WaveConstants.WAVE_FILE_HEADER_BYTES;
	}

	public static boolean doesItLookLikeWaveFile(File f, File extractedFrom) {
		return doesItLookLikeWaveFile(f, extractedFrom, 1f);
	}

	public static boolean doesItLookLikeWaveFile(File f, File extractedFrom, float minimumRatio) {
		if (!doesItLookLikeAudioFile(f)) {
			return false;
		}
		// The file must exist, exceed 300 bytes and be at least minimumRatio times the source:
		// with a 1000-byte source and ratio 0.5 it needs 500 bytes or more, and the two-argument
		// form uses ratio 1.
		if (f.length() < (extractedFrom.length() * minimumRatio)) {
			return false;
		}
		return true;
	}

	public static boolean doesItLookLikeWaveFile(File f) {
		if (!doesItLookLikeAudioFile(f)) {
			return false;
		}
		// Without deep verification any existing file over 300 bytes passes; read errors in deep
		// mode are printed and count as not a wave file.
		if (deepVerifyWavData) {
			try {
				FileInputStream fis = new FileInputStream(f);
				try {
					byte[] headBuf = new byte[4];
					PCNGUtil.readAll(fis, headBuf);
					if (RIFF.equals(new String(headBuf))) {
						return true;
					}
					return false;
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}

	public static boolean doesItLookLikeAudioFile(File f) {
		if (!f.exists()) {
			return false;
		}
		if (!doesItLookLikeAudioContent(f.length())) {
			return false;
		}
		return true;
	}

	public static boolean doesItLookLikeAudioContent(long contentLen) {
		if (contentLen <= 300) {
			return false;
		}
		return true;
	}

	public static boolean isDeepVerifyWavData() {
		return deepVerifyWavData;
	}

	public static void setDeepVerifyWavData(boolean deepVerifyWavData) {
		WaveFileUtil.deepVerifyWavData = deepVerifyWavData;
	}

	/**
	 * Equal to the threshold counts as silent.
	 */
	public static boolean isSilentWav(File wav8K, long energyThreshold) throws Exception {
		return getAvgEnergy(wav8K) <= energyThreshold;
	}

	public static long getAvgEnergy(File wav8K) throws Exception {
		CloseHelper closer = new CloseHelper();
		try {
			AudioInputStream ais = closer.add2(AudioSystem.getAudioInputStream(wav8K));
			long totalEnergy = 0;
			long totalLen = 0;
			byte[] buf = new byte[CHUNK_LEN_IN_BYTES];
			int len;
			// Reads 160-byte chunks and sums the absolute value of each signed byte on its own,
			// not of whole samples: bytes -3 and 5 give 8 / 2 = 4.
			while ((len = ais.read(buf)) > 0) {
				totalLen += len;
				for (int i = 0; i < len; i++) {
					totalEnergy += Math.abs((buf[i]));
				}
			}
			// A stream with no data bytes leaves totalLen at zero, and the division throws
			// ArithmeticException.
			return totalEnergy / totalLen;
		} finally {
			closer.close();
		}
	}

	/**
	 * Rewrites both RIFF size fields from the real file length: offset 4 gets length minus 8, the
	 * bytes after that field, and offset 40 gets length minus the header size, so a 16044-byte
	 * file gets 16036 and 16000.
	 */
	public static void fixWaveHeader(File w) throws Exception {
		int fileSize = (int) w.length();
		RandomAccessFile raf = new RandomAccessFile(w, "rw");
		raf.seek(4L);
		raf.write(toBytes(fileSize - 8));
		raf.seek(40L);
		raf.write(toBytes(fileSize - WaveConstants.WAVE_FILE_HEADER_BYTES));
		raf.close();
	}

	/**
	 * The order of the bytes from PCNGUtil.intToBytes is reversed before writing, since WAV size
	 * fields are little-endian.
	 */
	private static byte[] toBytes(int i) {
		return reverse(PCNGUtil.intToBytes(i));
	}

	private static byte[] reverse(byte[] b) {
		ArrayUtils.reverse(b);
		return b;
	}
}
