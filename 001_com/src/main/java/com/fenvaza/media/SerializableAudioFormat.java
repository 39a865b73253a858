package com.fenvaza.media;

import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

/**
 * Serializable copy of an {@link AudioFormat}, which is not Serializable itself.
 */
public class SerializableAudioFormat implements Serializable {
	private static final long serialVersionUID = 6029356781546216381L;

	private String encoding;
	private float sampleRate;
	private int sampleSizeInBits;
	private int channels;
	private int frameSize;
	private float frameRate;
	private boolean bigEndian;

	public SerializableAudioFormat(AudioFormat af) {
		this(af.getEncoding().toString(), af.getSampleRate(), af.getSampleSizeInBits(), af.getChannels(),
				af.getFrameSize(), af.getFrameRate(), af.isBigEndian());
	}

	public SerializableAudioFormat(String encoding, float sampleRate, int sampleSizeInBits, int channels,
			int frameSize, float frameRate, boolean bigEndian) {
		this.encoding = encoding;
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
		this.frameSize = frameSize;
		this.frameRate = frameRate;
		this.bigEndian = bigEndian;
	}

	/**
	 * @return a new AudioFormat with these values
	 */
	public AudioFormat create() {
		return new AudioFormat(new AudioFormat.Encoding(encoding), sampleRate, sampleSizeInBits, channels,
				frameSize, frameRate, bigEndian);
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	@Override
	public String toString() {
		return create().toString();
	}
}
