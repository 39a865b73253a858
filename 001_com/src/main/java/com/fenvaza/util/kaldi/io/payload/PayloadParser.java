/*
 * Builds a payload from a stream supplier; the receiver may be told its size.
 */
package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.util.ObjectObtainer;

import java.io.InputStream;

public interface PayloadParser<T extends Payload> {

  T parse(ObjectObtainer<InputStream> dataStream, SizeReceiver receiver) throws Exception;
}
