/*
 * Joins two audio streams end to end. The result uses only the first stream's format, so both
 * streams must share it, and its frame length is the sum of both.
 */
package com.fenvaza.media.util;

import com.fenvaza.util.io.ChainedInputStream;

import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;

public class ChainedAudioInputStream extends AudioInputStream
{
    public ChainedAudioInputStream(AudioInputStream stream1, AudioInputStream stream2)
    {
        super(new ChainedInputStream(new InputStream[] { stream1, stream2 }), 
                stream1.getFormat(), 
                stream1.getFrameLength() + stream2.getFrameLength());
    }
}
