package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.media.util.WaveFileUtil;
import com.fenvaza.util.Executable;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.TimerInterface;
import com.fenvaza.util.io.SubPortionInputStream;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

/**
 * Wave payload whose byte length comes from the caller or from the wave header on the first open.
 */
public class WavePayload implements Payload {

  private static final Logger logger = Logger.getLogger(WavePayload.class);
  private ObjectObtainer<InputStream> bodyStream;
  /**
   * A value of 0 or less means the length is still unknown.
   */
  private long waveSizeInBytes;
  private SizeReceiver receiver;
  // sometime we get the stream to look at the wave size, then immediately
  // close the stream. We keep the stream and avoid reopening it here.
  private InputStream unusedStream;

  public WavePayload(ObjectObtainer<InputStream> bodyStream, long waveSizeInBytes, SizeReceiver receiver) throws Exception {
    this.bodyStream = bodyStream;
    this.waveSizeInBytes = waveSizeInBytes;
    this.receiver = receiver;
    // Reports at once if the length was given; otherwise it is reported when a header is read.
    notifySizeOnce();
  }

  @Override
  public void save(OutputStream out) throws Exception {
    try (InputStream in = openRawStream()) {
      PCNGUtil.readAll(in, out, getSize());
    }
  }

  @Override
  public long getSize() throws Exception {
    // Opening a stream reads the header and sets waveSizeInBytes. The opened stream is closed at
    // once so that no file handle stays open.
    if (waveSizeInBytes <= 0) {
      // if get the body stream from here, then we don't get the size from
      // wave header, then create stream twice which is an useless work
      // If the size cannot be loaded here, we will open the stream here to
      // read the header and close it right away
      // Just for reporting purpose
      final Exception stackTrace = new Exception();
      openRawStream().close();
      // If the unusedStream is too much left unclosed, we close it in a timer
      TimerInterface.Util.schedule(new Executable() {

        @Override
        public void run() throws Exception {
          InputStream unclosedStream = null;
          // Taking and clearing the stream under the lock ensures the timer or a later open gets
          // it, never both.
          synchronized (WavePayload.this) {
            unclosedStream = unusedStream;
            unusedStream = null;
          }
          if (unclosedStream != null) {
            logger.error("Exception like: Stream opened for wave size checking was not used. Close in a timer now. Original stacktrace:", stackTrace);
            unclosedStream.close();
          }
        }

      }, 30 * 60 * 1000);
    }
    return waveSizeInBytes;
  }

  public long getAudioLenInMS() throws Exception {
    AudioInputStream ais = getAudioInputStream();
    long lengthInMs = WaveFileUtil.getAudioLengthInMS(ais);
    // Close the stream as soon as the length is known
    ais.close();
    return lengthInMs;
  }

  public AudioInputStream getAudioInputStream() throws Exception {
    // Buffered because AudioSystem needs mark/reset support to probe the format.
    InputStream raw = openRawStream();
    try {
      return AudioSystem.getAudioInputStream(new BufferedInputStream(raw));
    } catch (Exception e) {
      raw.close();
      throw e;
    }
  }

  public ObjectObtainer<InputStream> getBodyStream() {
    return new ObjectObtainer<InputStream>() {

      @Override
      public InputStream obtain() throws Exception {
        InputStream in = null;
        // The stream left over by getSize() is handed out once.
        if (unusedStream != null) {
          synchronized (WavePayload.this) {
            in = unusedStream;
            unusedStream = null;
          }
        }
        if (in != null) {
          return in;
        }
        in = bodyStream.obtain();
        if (waveSizeInBytes <= 0) {
          // size unknown, read it from the wave header
          try {
            if (in.markSupported()) {
              int size = 40;
              // Header parsing must read no more than 80 bytes, or the reset below fails and the
              // stream is reopened in the catch.
              in.mark(size * 2);
            }
            waveSizeInBytes = WaveFileUtil.getWaveLengthInBytesByHeader(in);
            notifySizeOnce();
            // Reset so the raw would look like ordinal wave
            if (in.markSupported()) {
              in.reset();
            } else {
              // Without mark support the header bytes are consumed, so a new stream is opened from
              // the start.
              in.close();
              in = bodyStream.obtain();
            }
          } catch (Exception e) {
            // Fail, reopen stream
            in.close();
            if (waveSizeInBytes <= 0) {
              throw e;
            }
            in = bodyStream.obtain();
          }
        }
        return new SubPortionInputStream(in, waveSizeInBytes);
      }
    };
  }

  @Override
  public InputStream openRawStream() throws Exception {
    return getBodyStream().obtain();
  }

  private void notifySizeOnce() throws Exception {
    // Skipped while the length is unknown; the receiver is cleared after the first call so it
    // fires only once.
    if (receiver != null && waveSizeInBytes > 0) {
      receiver.onPayloadSizeKnow(waveSizeInBytes);
      receiver = null;
    }
  }

}
