/*
 * Pairs an utterance id with the payload read or written for it.
 */
package com.fenvaza.util.kaldi.io.entries;

import com.fenvaza.util.kaldi.io.payload.Payload;

public interface ScpEntry<T extends Payload> {

  String getUttId();

  T getPayload() throws Exception;
}
