/*
 * A payload that takes its bytes as they are from a stream supplier.
 */
package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.io.NullOutputStream;

import java.io.InputStream;

public class RawBytesPayload extends AbstractPayload {

  public RawBytesPayload(ObjectObtainer<InputStream> bodyStream, Long bodySize) {
    super(bodyStream, new ObjectObtainer<PayloadSizeInfo>() {
      private Long _bodySize = bodySize;

      @Override
      public PayloadSizeInfo obtain() throws Exception {
        // A null bodySize is found once by reading the whole stream, then kept for later calls.
        if (_bodySize == null) {
          try (InputStream in = bodyStream.obtain()) {
            _bodySize = PCNGUtil.readAll(in, NullOutputStream.getSharedInstance());
          }
        }
        return new PayloadSizeInfo(_bodySize);
      }
    });
  }
}
