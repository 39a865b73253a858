/*
 * Shared defaults for 8 kHz, 16-bit signed, mono, little-endian PCM with 2-byte frames and a
 * 44-byte WAV header; 8000 * 2 gives 16000 bytes per second, or 16 per millisecond.
 */
package com.fenvaza.media.util;

import javax.sound.sampled.AudioFormat;

public interface WaveConstants
{
    public static final int DEFAULT_SAMPLE_RATE = 8000;
    public static final long BYTES_PER_MILLISECOND = DEFAULT_SAMPLE_RATE * 2 / 1000;
    public static final int WAVE_FILE_HEADER_BYTES = 44;
    public static final AudioFormat DEFAULT_AF = new AudioFormat(new AudioFormat.Encoding("PCM_SIGNED"), DEFAULT_SAMPLE_RATE, 16, 1, 2, DEFAULT_SAMPLE_RATE, Boolean.FALSE);
    public static final int LEN_PER_SEC_IN_BYTES = 16000;
}
