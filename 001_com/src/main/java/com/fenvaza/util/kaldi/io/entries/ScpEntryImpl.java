/*
 * Holds the uttid and payload given at construction and returns them unchanged.
 */
package com.fenvaza.util.kaldi.io.entries;

import com.fenvaza.util.kaldi.io.payload.Payload;

public class ScpEntryImpl<T extends Payload> implements ScpEntry<T> {

  private final String uttId;
  private final T payload;

  public ScpEntryImpl(String uttId, T payload) {
    this.uttId = uttId;
    this.payload = payload;
  }

  /**
   * Gives only the uttid and a trailing space; the payload is left out.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(uttId).append(" ");
    return sb.toString();
  }

  @Override
  public String getUttId() {
    return uttId;
  }

  @Override
  public T getPayload() throws Exception {
    return payload;
  }

}
