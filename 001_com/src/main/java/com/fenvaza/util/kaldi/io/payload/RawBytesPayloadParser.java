/*
 * Wraps the stream supplier unread as a RawBytesPayload whose size is counted on first request;
 * the receiver is never called.
 */
package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.util.ObjectObtainer;

import java.io.InputStream;

public class RawBytesPayloadParser implements PayloadParser<RawBytesPayload> {

  @Override
  public RawBytesPayload parse(ObjectObtainer<InputStream> bodyStream, SizeReceiver receiver) throws Exception {
    return new RawBytesPayload(bodyStream, null);
  }

}
