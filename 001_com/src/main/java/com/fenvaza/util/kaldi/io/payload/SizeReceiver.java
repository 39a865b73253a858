/*
 * A callback told a payload's byte size once that size becomes known.
 */
package com.fenvaza.util.kaldi.io.payload;

public interface SizeReceiver {

  void onPayloadSizeKnow(long sizeInBytes) throws Exception;
}
