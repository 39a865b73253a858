package com.fenvaza.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvaza.media.util.AudioInfo.AudioType;
import com.fenvaza.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveFileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Lengths by header and by stream, silence and energy, and mending a header. */
	@Test
	public void waveLengthSilenceAndHeaderFix() throws Exception {
		File tone = TestAudio.wave(tmp.newFile("tone.wav"), 8000, TestAudio.tone(8000, 8000));
		assertEquals(16044, tone.length());
		assertEquals(1000, WaveFileUtil.getWaveFileLengthInMs(tone));
		assertEquals(1000, WaveFileUtil.get8KWaveFileLengthInMs(tone));
		assertEquals(tone.length(), byHeader(tone));
		assertEquals(16044, WaveFileUtil.getAudioLengthInBytes(WaveConstants.DEFAULT_AF, 1000));
		assertEquals(1000, WaveFileUtil.getWaveLengthInMS(WaveConstants.DEFAULT_AF, 16044));
		assertTrue(WaveFileUtil.doesItLookLikeWaveFile(tone));

		File silence = TestAudio.wave(tmp.newFile("silence.wav"), 8000, TestAudio.tone(8000, 0));
		assertEquals(0, WaveFileUtil.getAvgEnergy(silence));
		assertTrue(WaveFileUtil.isSilentWav(silence, 0));
		long energy = WaveFileUtil.getAvgEnergy(tone);
		assertTrue("energy " + energy, energy > 20);
		assertFalse(WaveFileUtil.isSilentWav(tone, 10));

		// 100 ms more data than the header tells, as a cut-off recording appended to would have
		FileOutputStream out = new FileOutputStream(tone, true);
		out.write(TestAudio.tone(800, 8000));
		out.close();
		assertEquals(16044, byHeader(tone));
		WaveFileUtil.fixWaveHeader(tone);
		assertEquals(tone.length(), byHeader(tone));
		assertEquals(1100, WaveFileUtil.getWaveFileLengthInMs(tone));
	}

	/** The length of a stereo wave in bytes, and back in ms, counts both channels. */
	@Test
	public void stereoWaveLength() throws Exception {
		AudioFormat stereo = new AudioFormat(8000, 16, 2, true, false);
		File f = tmp.newFile("stereo.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), stereo, 8000), AudioFileFormat.Type.WAVE, f);
		AudioInputStream ais = AudioSystem.getAudioInputStream(f);
		assertEquals(f.length(), WaveFileUtil.getAudioLengthInBytes(ais));
		ais.close();
		assertEquals(1000, WaveFileUtil.getWaveLengthInMS(stereo, f.length()));
	}

	/** The wave checks: size, RIFF tag under deep verification, copies smaller than their source. */
	@Test
	public void waveChecks() throws Exception {
		File tone = TestAudio.wave(tmp.newFile("tone.wav"), 8000, TestAudio.tone(800, 100));
		File notWave = tmp.newFile("not.wav");
		Files.write(notWave.toPath(), new byte[400]);
		File tiny = TestAudio.wave(tmp.newFile("tiny.wav"), 8000, TestAudio.tone(100, 100));

		assertTrue(WaveFileUtil.doesItLookLikeWaveFile(notWave));
		assertFalse(WaveFileUtil.doesItLookLikeWaveFile(tiny));
		assertFalse(WaveFileUtil.doesItLookLikeWaveFile(new File(tmp.getRoot(), "missing.wav")));
		assertTrue(WaveFileUtil.doesItLookLikeWaveFile(tone, notWave));
		assertFalse(WaveFileUtil.doesItLookLikeWaveFile(notWave, tone));
		WaveFileUtil.setDeepVerifyWavData(true);
		try {
			assertTrue(WaveFileUtil.doesItLookLikeWaveFile(tone));
			assertFalse(WaveFileUtil.doesItLookLikeWaveFile(notWave));
			assertEquals(tone.length(), byHeader(tone));
			try {
				byHeader(notWave);
				fail("no RIFF tag");
			} catch (RuntimeException expected) {
			}
		} finally {
			WaveFileUtil.setDeepVerifyWavData(false);
		}

		try {
			WaveFileUtil.getAvgEnergy(TestAudio.wave(tmp.newFile("empty.wav"), 8000, new byte[0]));
			fail("no data to average");
		} catch (ArithmeticException expected) {
		}
	}

	/** AudioInfo: a wave through javax.sound, an mp3 through mplayer and through the MP3 header library. */
	@Test
	public void audioInfoOfWaveAndMp3() throws Exception {
		AudioInfo wave = AudioInfo.analyse(TestAudio.wave(tmp.newFile("a.wav"), 16000, TestAudio.tone(1600, 100)));
		assertEquals(AudioType.PCM, wave.getAudioType());
		assertEquals(16000, wave.getSampleRate());
		assertEquals(1, wave.getChannel());
		assertTrue(wave.isAudioOnly());
		assertNull(wave.checkNonRecommendedAudio(null));
		assertTrue(wave.toString(), wave.toString().startsWith("PCM_SIGNED 16000.0 Hz, 16 bit, mono"));

		File mp3File = TestAudio.mp3(tmp.newFile("a.mp3"), 40);
		AudioInfo mp3 = AudioInfo.analyse(mp3File);
		assertEquals(AudioType.MP3, mp3.getAudioType());
		assertEquals(44100, mp3.getSampleRate());
		assertEquals(16000, mp3.getClosestSamplingRate());
		assertEquals(44100f, mp3.getAudioFormat().create().getFrameRate(), 0f);
		assertTrue(mp3.isAudioOnly());
		ObjectHolder<String> lossy = new ObjectHolder<String>();
		assertEquals("MP3", mp3.checkNonRecommendedAudio(lossy));
		assertEquals("MP3", lossy.value);

		Method byMp3Lib = AudioInfo.class.getDeclaredMethod("analyseByMP3Properties", File.class);
		byMp3Lib.setAccessible(true);
		AudioInfo lib = (AudioInfo) byMp3Lib.invoke(null, mp3File);
		assertEquals(44100, lib.getSampleRate());
		assertEquals(1, lib.getChannel());
		assertEquals(AudioType.MP3, lib.getAudioType());

		File junk = tmp.newFile("junk.mp3");
		Files.write(junk.toPath(), new byte[5000]);
		assertNull(AudioInfo.analyse(junk));
	}

	private static long byHeader(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			return WaveFileUtil.getWaveLengthInBytesByHeader(in);
		} finally {
			in.close();
		}
	}
}
