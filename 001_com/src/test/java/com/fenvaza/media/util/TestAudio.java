package com.fenvaza.media.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Sound files the tests make: 16 bit mono PCM waves through javax.sound, and MPEG-1 layer III
 * frames (mono, 44100 Hz, 128 kbit/s) that decode to silence.
 */
public class TestAudio {

	/** 16 bit little-endian samples of a 400 Hz tone at 8000 Hz; amplitude 0 gives silence. */
	public static byte[] tone(int samples, int amplitude) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int v = (int) (amplitude * Math.sin(2 * Math.PI * 400 * i / 8000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	public static File wave(File f, float sampleRate, byte[] pcm) throws Exception {
		AudioFormat af = new AudioFormat(sampleRate, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), af, pcm.length / 2),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	public static File mp3(File f, int frames) throws Exception {
		byte[] frame = new byte[417]; // 144 * 128000 / 44100
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB; // MPEG-1, layer III, no CRC
		frame[2] = (byte) 0x90; // 128 kbit/s, 44100 Hz
		frame[3] = (byte) 0xC4; // mono
		FileOutputStream out = new FileOutputStream(f);
		try {
			for (int i = 0; i < frames; i++) {
				out.write(frame);
			}
		} finally {
			out.close();
		}
		return f;
	}
}
