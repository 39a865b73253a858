/*
 * Base for audio locators that can be narrowed to a time window of the underlying stream.
 * Subclasses supply the raw stream through doSeekCurrentAudioInputStream and a fresh instance
 * through copy. seekCurrentAudioInputStream skips to the start offset and, when a preset length is
 * set, caps the stream. Length and format are found lazily by opening and closing a stream, and
 * the format is also kept in a serializable form.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.media.SerializableAudioFormat;
import com.fenvaza.util.PCNGUtil;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public abstract class AbstractAudioResourceLocator implements AudioResourceLocator, RelativeStreamPositionedAudioResource {
	private static final long serialVersionUID = -4902206853553257484L;
	/**
	 * -1 until measured; any negative value triggers measurement on the next getAudioLengthInMS
	 * call.
	 */
	private long audioLengthInMS = -1;
	private long relativeStartPosInMS;
	/**
	 * Used only when above zero; zero or negative leaves the stream uncapped.
	 */
	private long preSetAudioLength2UseInMS = -1;
	private transient AudioFormat cachedFormat;
	/**
	 * {@link AudioFormat} is not {@link Serializable} so will use a *helper* and lighter weight Serializable object
	 */
	private SerializableAudioFormat cachedSerializableAudioFormat;

	public long getAudioLengthInMS() {
		if (preSetAudioLength2UseInMS > 0) {
			return preSetAudioLength2UseInMS;
		}
		if (audioLengthInMS < 0) {
			AudioInputStream ais = null;
			try {
				ais = seekCurrentAudioInputStream();
				long measuredLengthInMS = getAudioLengthInMS(ais);
				// The frame length counts the whole stream, so the start offset is subtracted: a
				// 10000 ms stream started at 2500 ms gives 7500. An unknown length (-1) is kept
				// and measured again next time.
				audioLengthInMS = measuredLengthInMS < 0 ? measuredLengthInMS : measuredLengthInMS - relativeStartPosInMS;
			} catch (Exception e) {
				PCNGUtil.warn("Unable to determine the real length of the audio stream. WIll return a fake 1000", e);
				// The fallback 1000 is not cached, so a later call tries again.
				return 1000;
			} finally {
				if (ais != null) {
					try {
						ais.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return audioLengthInMS;
	}

	/**
	 * @param ais
	 *            Will *not* close it
	 */
	public static long getAudioLengthInMS(AudioInputStream ais) throws Exception {
		// Frames over frames per second; NOT_SPECIFIED (-1) when the stream does not tell its length.
		if (ais.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
			return AudioSystem.NOT_SPECIFIED;
		}
		// 12000 frames at 8000 frames per second give 12000 * 1000 / 8000 = 1500 ms; multiplying
		// first keeps the fraction of a second.
		return (long) (ais.getFrameLength() * 1000L / ais.getFormat().getFrameRate());
	}

	private AudioFormat getAudioFormat() throws Exception {
		// It checks the transient format first and then rebuilds from the serialized copy. A
		// stream is opened only when neither exists, so after deserialization no stream is needed.
		if (cachedFormat == null) {
			if (cachedSerializableAudioFormat == null) {
				AudioInputStream ais = null;
				try {
					ais = seekCurrentAudioInputStream();
					cachedFormat = ais.getFormat();
					cachedSerializableAudioFormat = new SerializableAudioFormat(cachedFormat);
				} catch (Exception e) {
					PCNGUtil.warn("Unable to determine the format of the audio", e);
					return null;
				} finally {
					if (ais != null) {
						try {
							ais.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				cachedFormat = cachedSerializableAudioFormat.create();
			}
		}
		return cachedFormat;
	}

	public RelativeStreamPositionedAudioResource createRelative(long startTimeInMS, long length) throws Exception {
		// Start 0 with a negative length asks for the whole resource, so no copy is made.
		if (startTimeInMS == 0 && length < 0) {
			return this;
		}
		AbstractAudioResourceLocator wfcr = copy();
		// Offsets stack: a window at 500 ms asked for a window starting at 1000 ms reads from 1500
		// ms. Format caches are shared so the copy need not open a stream, but the measured length
		// is not copied.
		long trueStart = this.relativeStartPosInMS + startTimeInMS;
		wfcr.relativeStartPosInMS = trueStart;
		wfcr.preSetAudioLength2UseInMS = length;
		wfcr.cachedFormat = this.cachedFormat;
		wfcr.cachedSerializableAudioFormat = this.cachedSerializableAudioFormat;
		return wfcr;
	}

	protected abstract AbstractAudioResourceLocator copy();

	public long getRelativeStartPosInMS() {
		return relativeStartPosInMS;
	}

	public RelativeStreamPositionedAudioResource resample(long sampleRate) throws Exception {
		AudioFormat format = getAudioFormat();
		if (format == null) {
			throw new Exception("Unable to determine the format of the audio");
		}
		// An unknown format raises an exception first; a matching rate returns this unchanged.
		if (format.getSampleRate() == sampleRate) {
			return this;
		}
		return doResample(sampleRate);
	}

	protected abstract AbstractAudioResourceLocator doResample(long sampleRate) throws Exception;

	/**
	 * Final so that every stream a subclass opens gets the offset and cap applied.
	 */
	@Override
	public final AudioInputStream seekCurrentAudioInputStream() throws Exception {
		AudioInputStream ais = doSeekCurrentAudioInputStream();
		AudioFormat format = ais.getFormat();
		if (relativeStartPosInMS > 0) {
			// skip() counts bytes, so convert the start position to frames and then to bytes
			long frameBytes2SKip = (long) (relativeStartPosInMS / 1000.0F * format.getFrameRate()) * format.getFrameSize();
			// 1500 ms at 8000 frames per second with 2-byte frames is 12000 frames, or 24000
			// bytes; the frame count is truncated before multiplying so the skip ends on a frame
			// boundary.
			ais.skip(frameBytes2SKip);
		}
		if (preSetAudioLength2UseInMS > 0) {
			// The length in frames is seconds times the frame rate: 1500 ms at 8000 frames/s is
			// 12000 frames. The stream wraps the opened audio stream, past its header and the
			// skipped start, so the preset length counts from the start position.
			ais = new AudioInputStream(ais, format, (long) (preSetAudioLength2UseInMS / 1000.0F * ais.getFormat().getFrameRate()));
		}
		return ais;
	}

	protected abstract AudioInputStream doSeekCurrentAudioInputStream() throws Exception;

	public final javax.sound.sampled.AudioFormat getFormat() throws Exception {
		return getAudioFormat();
	}

	public boolean handleInvalidLocation() {
		return false;
	}

	public String getResourceId() {
		return getDescriptiveFileName();
	}

}
