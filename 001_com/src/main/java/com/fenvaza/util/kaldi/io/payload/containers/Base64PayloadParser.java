/*
 * Builds a Base64Payload over the whole data stream, with no header check and no known size.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;

import java.io.InputStream;
import java.util.regex.Matcher;

public class Base64PayloadParser <F extends Payload> extends ContainerPayloadParserBase<F, Base64Payload<F>> {
	public Base64PayloadParser( PayloadParser<F> containedPayloadParser ) {
		// A null pattern means the base class never reads a header, so the separator byte here has
		// no effect.
		super( null, (byte) 0, containedPayloadParser ) ;
	}
	
	@Override
	protected Base64Payload<F> doParse( ObjectObtainer<InputStream> dataStream,
			ObjectObtainer<ObjectPair<Integer, Matcher>> headerSource, SizeReceiver receiver ) throws Exception {
		// Neither headerSource nor receiver is used, so a caller's SizeReceiver is never told a
		// size.
		return new Base64Payload<F>( dataStream, null, containedPayloadParser ) ;
	}	
}
