package com.fenvaza.util.kaldi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.ArkDataReader;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.payload.WavePayload;
import com.fenvaza.util.kaldi.io.payload.WavePayloadParser;
import com.fenvaza.util.kaldi.io.payload.containers.FlacPayload;
import com.fenvaza.util.kaldi.io.payload.containers.FlacPayloadParser;
import com.fenvaza.util.kaldi.io.payload.transformers.Flac2WavTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Audio payloads in Kaldi archives: waves in an ark, flac to wave through Debian's sox.
 */
public class KaldiAudioPayloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void waveAndFlacPayloads() throws Exception {
		// wave: the length comes from the header, so two waves follow one another in an ark
		byte[] wav = wave(4000);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (String id : new String[] { "w1 ", "w2 " }) {
			baos.write(id.getBytes());
			baos.write(wav);
		}
		File ark = file("w.ark", baos.toByteArray());
		ArkDataReader<WavePayload> wr = ArkDataReader.Factory.instance.create("ark:" + ark, new WavePayloadParser());
		for (String id : new String[] { "w1", "w2" }) {
			ScpEntry<WavePayload> e = wr.next();
			assertEquals(id, e.getUttId());
			assertEquals(wav.length, e.getPayload().getSize());
			assertEquals(500, e.getPayload().getAudioLenInMS());
		}
		assertNull(wr.next());
		wr.close();

		// flac to wave through sox
		File w = file("x.wav", wav);
		File flac = new File(tmp.getRoot(), "x.flac");
		assertEquals(0, new ProcessBuilder("sox", w.getPath(), flac.getPath()).inheritIO().start().waitFor());
		File scp = file("f.scp", ("f1 " + flac + "\n").getBytes());
		ArkDataReader<FlacPayload> fr = ArkDataReader.Factory.instance.create("scp:" + scp, new FlacPayloadParser());
		WavePayload wp = fr.next().getPayload().getPayload();
		assertEquals(500, wp.getAudioLenInMS());
		fr.close();
		assertEquals(wav.length, PCNGUtil.readAll(new Flac2WavTransformer().transform(Files.newInputStream(flac.toPath()))).length);
	}

	/** 16 bit mono PCM at 8 kHz, a 440 Hz tone. */
	private static byte[] wave(int samples) throws Exception {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat af = new AudioFormat(8000, 16, 1, true, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), af, samples), AudioFileFormat.Type.WAVE, baos);
		return baos.toByteArray();
	}
}
