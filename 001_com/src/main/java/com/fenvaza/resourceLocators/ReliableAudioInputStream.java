/*
 * An AudioInputStream whose reads, skips, marks and close all go to an anonymous
 * ReliableInputStream. That stream obtains its raw streams from the AudioStreamLocator. The format
 * and frame length are worked out on first request from the locator or the current stream, then
 * cached. When the locator also gives an audio length, that length is turned into an expected byte
 * total for the ReliableInputStream.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.businessobjects.AudioFileLocation;
import com.fenvaza.media.AudioLengthProvider;
import com.fenvaza.media.util.WaveConstants;
import com.fenvaza.media.util.WaveFileUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.apache.log4j.Logger;

public class ReliableAudioInputStream extends AudioInputStream {
    private static final Logger logger = Logger.getLogger(ReliableAudioInputStream.class);
    private ReliableInputStream ris;
    private AudioStreamLocator locator;
    private AudioFormat cachedAudioFormat;
    private long cachedFrameLength = -1;


    public ReliableAudioInputStream(AudioFileLocation loc) throws Exception {
        this(new AudioResourceLocatorImpl(loc));
    }

    public ReliableAudioInputStream(final AudioStreamLocator locator) {
        // The superclass gets no stream and a placeholder frame length, because all data access
        // and both getFormat and getFrameLength are overridden here.
        super(null, WaveConstants.DEFAULT_AF, -10000L);

        this.locator = locator;

        ris = new ReliableInputStream() {
            @Override
            protected InputStream getRawStream(long initPosInBytes, long readLenTarget) throws Exception {
                // A stream already positioned at a byte offset can only come from an
                // InputStreamResourceLocatorEx; otherwise a warning is logged and null is
                // returned.
                if (locator instanceof InputStreamResourceLocatorEx) {
                    return ((InputStreamResourceLocatorEx) locator).seekCurrentInputStream(initPosInBytes, readLenTarget);
                } else {
                    ReliableAudioInputStream.logger.warn("Unable to obtain an already positioned stream. Locator " + locator + " is not an instance of InputStreamResourceLocatorEx");
                    return null;
                }
            }

            @Override
            protected InputStream getRawStream() throws Exception {
                return locator.seekCurrentAudioInputStream();
            }

            @Override
            protected String getCurrentStreamLocation() {
                return locator.getCurrentStreamLocation();
            }

            @Override
            protected boolean handleInvalidLocation() {
                return locator.handleInvalidLocation();
            }

            @Override
            public String toString() {
                return "Audio Stream to " + locator;
            }
        };

        // This must come after ris is assigned, because getFormat may need the current stream. The
        // length is used only when positive. For example, it is converted to bytes via
        // WaveFileUtil using the resolved format, and any failure makes the constructor throw.
        if (locator instanceof AudioLengthProvider) {
            try {
                long expectedLenInMS = ((AudioLengthProvider) locator).getAudioLengthInMS();
                if (expectedLenInMS > 0) {
                    AudioFormat af = getFormat();
                    long expectedBytes = WaveFileUtil.getAudioLengthInBytes(af, expectedLenInMS);
                    ris.setExpectedTotalBytesRead(expectedBytes);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    private AudioInputStream _getCurrentAudioInputStream() throws Exception {
        // The stream that ris settles on is cast to AudioInputStream so its format and frame
        // length can be read.
        return (AudioInputStream) ris.seekTillNonEmptyStream();
    }

    @Override
    public AudioFormat getFormat() {
        // The locator's format is preferred; the current stream is asked only when the locator has
        // none. Either result is kept for later calls.
        if (this.cachedAudioFormat != null) {
            return cachedAudioFormat;
        } else {
            try {
                if (locator != null) {
                    cachedAudioFormat = locator.getFormat();
                }
                if (cachedAudioFormat == null) {
                    cachedAudioFormat = _getCurrentAudioInputStream().getFormat();
                }
                return cachedAudioFormat;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public long getFrameLength() {
        // -1 means not yet known. A stream that itself reports a negative length is queried again
        // on every call.
        if (cachedFrameLength >= 0) {
            return cachedFrameLength;
        } else {
            try {
                cachedFrameLength = _getCurrentAudioInputStream().getFrameLength();
                return cachedFrameLength;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    @Override
    public int read() throws IOException {
        return ris.read();
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return ris.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return ris.available();
    }


    @Override
    public void close() throws IOException {
        ris.close();
    }


    @Override
    public synchronized void mark(int readlimit) {
        ris.mark(readlimit);
    }


    @Override
    public boolean markSupported() {
        return ris.markSupported();
    }

    @Override
    public synchronized void reset()
            throws IOException {
        ris.reset();
    }


    @Override
    public long skip(long n) throws IOException {
        // A zero skip returns at once without touching ris.
        if (n == 0) {
            return 0;
        }
        return ris.skip(n);
    }


    public long singleReadThenClose(byte[] buf) throws Exception {
        return ris.singleReadThenClose(buf);
    }


    public long getRetryInterval() {
        return ris.getRetryInterval();
    }

    public void setRetryInterval(long retryInterval) {
        ris.setRetryInterval(retryInterval);
    }

    public AudioStreamLocator getLocator() {
        return locator;
    }
}
