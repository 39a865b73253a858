package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.RandomAccessFileInputStream;
import com.fenvaza.util.io.WrappedInputStream;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.entries.ScpEntryImpl;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reads ark entries laid out back to back as uttid, one space byte, then the payload bytes.
 */
public class UnifiedArkDataReader<T extends Payload> extends AbstractArkDataReader<T> {

  private static final Logger logger = Logger.getLogger(UnifiedArkDataReader.class);

  /*
   * The separator between uttid and binary data, denoted by a number of |32|
   * actually char ascii code 32 (space char ' ')
   */
  public static final String UTTID_SEPARATOR_STR = " ";
  public static final byte UTTID_SEPARATOR = 32;

  public static final String ARK = "ark";

  private String ark;
  private RandomAccessFile arkReader;
  /**
   * File offset where the next entry's uttid begins; every call to next() starts reading here.
   */
  private long lastEntryEnd;
  /**
   * Offset of the payload of the last parsed entry, just past its separator.
   */
  private long lastEntryDataStart;

  private PayloadParser<T> parser;

  /**
   * Bytes searched for to resynchronize after a bad chunk; if null, recovery only skips past the
   * bad spot.
   */
  private String knownUttIdPattern = "tfr.uid_0";
  private byte[] knownUttIdPatternBytes;

  private Pattern invalidUttIdPattern = Pattern.compile("\\s"); // any whitespace

  public UnifiedArkDataReader() {
    super(ARK);
  }

  @Override
  protected void doConfig(String[] parts, PayloadParser<T> parser) throws Exception {
    this.ark = parts[0];
    this.parser = parser;
  }

  @Override
  public ScpEntry<T> next() throws Exception {

    // Opened lazily, so a next() after close() reopens the file and starts over from its beginning.
    if (arkReader == null) {
      arkReader = new RandomAccessFile(ark, "r");
    }

    // Maximum number of bytes searched for the uttid separator
    int maxUttIdLen = 1024;

    boolean justReceoveredFromBadChunk = false;
    // Sometime the last epoch crashed and there is inconsistency
    // In this case we need to search for the start of next chunk,
    // not the lastEndEntry
    // In this situation, the result of this loop will move lastEntryEnd to a
    // UTTTID boundary
    // So we check for justRecoveredFromBadChunk before checking whether we have
    // a valid
    // Payload
    while (true) {
      // Working copy that the catch block uses as the resume point when no known pattern is set.
      // Each throw first advances it past the bad bytes; otherwise the loop would retry the same
      // offset forever.
      long chunkDataStart = lastEntryEnd;
      try {
        arkReader.seek(chunkDataStart);

        // Look for utt ID separator space
        byte[] uttIdBytes = PCNGUtil.readTill(arkReader, UTTID_SEPARATOR, maxUttIdLen);
        // Null means no separator was found within maxUttIdLen bytes. If more bytes remain, the
        // data is treated as corrupt; otherwise it is taken as end of file.
        if (uttIdBytes == null) {
          if (chunkDataStart + maxUttIdLen < arkReader.length()) {
            chunkDataStart += maxUttIdLen;
            throw new InvalidArkDataException(
                    "Unable to find uttid separator |" + UTTID_SEPARATOR + "| with " + maxUttIdLen + " bytes of location " + chunkDataStart);
          } else {
            // Presume if seek to end of file
            return null;
          }
        }
        String uttId = new String(uttIdBytes);
        // Detect bad newline character here
        /* Keep only the text after the last \n in the given string */
        int i = uttId.lastIndexOf("\n");
        if (i >= 0) {
          uttId = uttId.substring(i + 1);
        }
        Matcher matcher = invalidUttIdPattern.matcher(uttId);
        if (matcher.find()) {
          // Resume one byte past the first whitespace so the loop makes progress.
          chunkDataStart += matcher.start() + 1;
          throw new InvalidArkDataException("Found newline in uttid at location " + chunkDataStart + ". Invalid uttid |" + uttId + "|");
        }
        // Now the uttIdBytes is a valid string
        // parse the Payload
        chunkDataStart += (uttIdBytes.length + 1 /*+1 for the separator space*/);
        lastEntryDataStart = chunkDataStart;
        // The anonymous classes below need effectively final copies.
        final long myStart_ = chunkDataStart;
        final ObjectHolder<Long> payloadSize = new ObjectHolder<>(0L);
        // The parser may report the payload length here. The stream below is given whatever
        // payloadSize holds when obtain() runs, which is 0 until the receiver fires.
        SizeReceiver payloadSizeReceiver = new SizeReceiver() {

          @Override
          public void onPayloadSizeKnow(long sizeInBytes) throws Exception {
            payloadSize.value = sizeInBytes;
          }
        };
        T payload = parser.parse(new ObjectObtainer<InputStream>() {

          @Override
          public InputStream obtain() throws Exception {
            RandomAccessFile raf = arkReader;
            // In multi-thread mode each stream gets its own handle, because next() keeps moving
            // the shared reader's file position.
            if (isMultiThreadOperationNow()) {
              raf = new RandomAccessFile(ark, "r");
            }
            return new WrappedInputStream(new RandomAccessFileInputStream(raf, myStart_, payloadSize.value),
                                          raf == arkReader);
          }
        }, payloadSizeReceiver);
        // getSize() may read the payload to learn its length; the next entry starts right after
        // the payload.
        lastEntryEnd = chunkDataStart + payload.getSize();
        // The first chunk after a resync is dropped because the search may have landed inside an
        // entry, but lastEntryEnd still moves past it.
        if (justReceoveredFromBadChunk) {
          justReceoveredFromBadChunk = false;
          logger.warn("Found a good chunk at " + chunkDataStart + ", but we have just recovered from a bad chunk. The uttid |" + uttId
                  + "| may not be valid. Discard this chunk.");
        } else {
          return new ScpEntryImpl<T>(uttId, payload);
        }
      } catch (InvalidArkDataException e) {
        String msg = "Invalid data chunk found. Move entry end from " + lastEntryEnd + " " + String.format("(0x %08X)", lastEntryEnd) + " forward to ";
        if (knownUttIdPattern != null) {
          // This may cause slow down since we search to end of the file!
          long searchStart = arkReader.getFilePointer();
          // The search starts where the failed read left the file pointer, so loc is relative to
          // searchStart.
          long loc = PCNGUtil.search(arkReader, getKnownUttIdPatternBytes(), 0);
          if (loc < 0) {
            logger.warn("No more uttid after " + lastEntryEnd);
            return null;
          } else {
            lastEntryEnd = searchStart + loc;
          }
        } else {
          lastEntryEnd = chunkDataStart;
        }
        justReceoveredFromBadChunk = true;
        logger.warn(msg + lastEntryEnd + " " + String.format("(0x %08X)", lastEntryEnd) + ". Exception was " + e.getMessage());
      }
    }
  }

  @Override
  public void close() throws IOException {
    if (arkReader != null) {
      arkReader.close();
      arkReader = null;
    }
    lastEntryEnd = 0;
  }

  @Override
  public ArkDataReader createNew() throws Exception {
    UnifiedArkDataReader<T> reader = new UnifiedArkDataReader<>();
    reader.ark = ark;
    reader.parser = parser;
    return reader;
  }

  public String getArk() {
    return ark;
  }

  @Override
  public String toProtcolString() {
    return ARK + ":" + ark;
  }

  public long getLastEntryEnd() {
    return lastEntryEnd;
  }

  public long getLastEntryDataStart() {
    return lastEntryDataStart;
  }

  @Override
  public long lastModified() {
    return new File(ark).lastModified();
  }

  /**
   * Encoded once with the platform default charset and cached.
   */
  public byte[] getKnownUttIdPatternBytes() {
    if (knownUttIdPatternBytes == null) {
      knownUttIdPatternBytes = knownUttIdPattern.getBytes();
    }
    return knownUttIdPatternBytes;
  }
}
