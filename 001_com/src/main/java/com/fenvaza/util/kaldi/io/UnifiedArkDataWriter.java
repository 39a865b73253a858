/*
 * Writes each entry to an ark stream as its uttid, a space separator and the payload bytes. It
 * also writes to an scp stream one line per entry, naming the ark and the byte offset where that
 * entry's payload starts. Either stream may be left unset, and bytesWritten keeps the offsets
 * right even when no ark is written.
 */
package com.fenvaza.util.kaldi.io;

import com.fenvaza.util.CommandLineUtil;
import com.fenvaza.util.io.LengthTrackedOutputStream;
import com.fenvaza.util.io.WrappedOutputStream;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.payload.Payload;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

public class UnifiedArkDataWriter<T extends Payload> extends AbstractArkDataWriter<T> {

  private String scp;
  private Writer scpWriter;
  private String ark;
  private LengthTrackedOutputStream arkWriter;
  /**
   * The raw stream returned by open4Write; arkWriter wraps it to count bytes, and close() closes
   * this one.
   */
  private OutputStream _arkWriter;
  // if output only ark, we need a reference to the ark file
  private String knownArk;
  // The position of the current entry about to be written
  private long bytesWritten;

  public UnifiedArkDataWriter() {
    super("ark");
    addProtocol("scp");
  }

  @Override
  public void write(ScpEntry<T> entry) throws Exception {
    // Streams open on the first write() call, and only for paths set in doConfig.
    if (scp != null && scpWriter == null) {
      scpWriter = new PrintWriter(CommandLineUtil.open4Write(scp));
    }
    if (ark != null && arkWriter == null) {
      arkWriter = new LengthTrackedOutputStream(new WrappedOutputStream(_arkWriter = CommandLineUtil.open4Write(ark), true));
    }
    byte[] b = entry.getUttId().getBytes();
    // After this step bytesWritten is the offset of the payload's first byte; with no ark the
    // count grows by b.length + 1, so uttid "u1" at offset 0 gives 3.
    if (arkWriter != null) {
      arkWriter.write(b);
      arkWriter.write(UnifiedArkDataReader.UTTID_SEPARATOR);
      bytesWritten += arkWriter.resetBytesWritten();
    } else {
      // Keep track of the length
      bytesWritten += (b.length + 1);
    }
    if (scpWriter != null) {
      // For example "u1 x.ark:3"; the path falls back to knownArk when only scp is written.
      scpWriter.write((entry.getUttId() + UnifiedArkDataReader.UTTID_SEPARATOR_STR + (ark == null ? knownArk : ark) + ":" + bytesWritten + "\n"));
    }
    Payload payload = entry.getPayload();
    if (arkWriter != null) {
      payload.save(arkWriter);
      bytesWritten += arkWriter.resetBytesWritten();

    } else {
      // Keep track the length
      bytesWritten += payload.getSize();
    }
  }

  @Override
  protected void doConfig(Map<String, String> files) throws Exception {
    ark = files.get("ark");
    scp = files.get("scp");
  }

  @Override
  public void close() throws IOException {
    if (_arkWriter != null) {
      _arkWriter.close();
    }
    if (scpWriter != null) {
      scpWriter.close();
    }
  }

  @Override
  public boolean config(String s) throws Exception {
    return super.config(s);
  }

  public String getKnownArk() {
    return knownArk;
  }

  public void setKnownArk(String knownArk) {
    this.knownArk = knownArk;
  }

}
