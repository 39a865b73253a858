/*
 * A base payload whose bytes come from a stream supplier that is called again on each open. Its
 * size comes from a size supplier, or, when none is given, from reading the whole stream and
 * counting its bytes.
 */
package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.NullOutputStream;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractPayload implements Payload {

  public static class PayloadSizeInfo {

    public final long fullStreamSize;

    public PayloadSizeInfo(long fullStreamSize) {
      this.fullStreamSize = fullStreamSize;
    }
  }
  protected final ObjectObtainer<InputStream> dataStream;
  protected final ObjectObtainer<? extends PayloadSizeInfo> sizeInfo;

  public AbstractPayload(ObjectObtainer<InputStream> dataStream, ObjectObtainer<? extends PayloadSizeInfo> sizeInfo) {
    this.dataStream = dataStream;
    this.sizeInfo = sizeInfo;
  }

  @Override
  public void save(OutputStream out) throws Exception {
    try (InputStream in = openRawStream()) {
      // The count passed is getSize(), which opens and reads a separate stream first when sizeInfo
      // is null.
      PCNGUtil.readAll(in, out, getSize());
    }
  }

  @Override
  public InputStream openRawStream() throws Exception {
    return dataStream.obtain();
  }

  @Override
  public long getSize() throws Exception {
    // With no size supplier, every call counts the bytes again; the result is not cached.
    if (sizeInfo == null) {
      try (InputStream in = openRawStream()) {
        return PCNGUtil.readAll(in, NullOutputStream.getSharedInstance());
      }
    }
    return sizeInfo.obtain().fullStreamSize;
  }

  /**
   * Copies the whole raw stream to the named file; the file stream is closed even when reading
   * fails.
   */
  public void dump(String file) throws Exception {
    FileOutputStream fos = new FileOutputStream(file);
    try (InputStream in = openRawStream()) {
      PCNGUtil.readAll(in, fos);
    } finally {
      fos.close();
    }

  }
}
