/*
 * A payload that holds another payload, which getPayload returns parsed.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.kaldi.io.payload.Payload;

public interface ContainerPayload<T extends Payload> extends Payload {
	public T getPayload() throws Exception;
}
