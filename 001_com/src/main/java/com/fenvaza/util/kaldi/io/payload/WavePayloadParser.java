/*
 * Builds a WavePayload that starts with no size, so the size is read from the wave header.
 */
package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.io.SubPortionInputStream;

import java.io.InputStream;

public class WavePayloadParser implements PayloadParser<WavePayload> {

  @Override
  public WavePayload parse(final ObjectObtainer<InputStream> bodyStream, final SizeReceiver receiver) throws Exception {
    // Starts at -1, meaning unknown; the receiver below stores the reported size here and passes
    // it on.
    final ObjectHolder<Long> waveSizeInBytes = new ObjectHolder<>(-1L);
    return new WavePayload(new ObjectObtainer<InputStream>() {

      @Override
      public InputStream obtain() throws Exception {
        // Reads the holder at each call, so later streams use the size once it is reported.
        return new SubPortionInputStream(bodyStream.obtain(), waveSizeInBytes.value);
      }
    }, waveSizeInBytes.value, new SizeReceiver() {

      @Override
      public void onPayloadSizeKnow(long sizeInBytes) throws Exception {
        waveSizeInBytes.value = sizeInBytes;
        if (receiver != null) {
          receiver.onPayloadSizeKnow(sizeInBytes);
        }
      }
    });
  }

}
