/*
 * Common base for container payloads: it passes the data stream and the size source on to
 * AbstractPayload. It also keeps the parser that subclasses use in getPayload to read the inner
 * payload.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.kaldi.io.payload.AbstractPayload;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;

import java.io.InputStream;

public abstract class ContainerPayloadBase <T extends Payload> extends AbstractPayload implements ContainerPayload<T> {
	protected final PayloadParser<T> containedPayloadParser ;
	public ContainerPayloadBase(ObjectObtainer<InputStream> dataStream, ObjectObtainer<? extends PayloadSizeInfo> sizeInfo,
			PayloadParser<T> containedPayloadParser) {
		super( dataStream, sizeInfo ) ;
		this.containedPayloadParser = containedPayloadParser;
	}

}
