/*
 * Builds a FlacPayload whose contents are always read as WAV through WavePayloadParser.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;
import com.fenvaza.util.kaldi.io.payload.WavePayload;
import com.fenvaza.util.kaldi.io.payload.WavePayloadParser;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlacPayloadParser extends ContainerPayloadParserBase<WavePayload, FlacPayload> {
	public FlacPayloadParser() {
		// Separator 0 selects exact matching, so a header read would compare the first four bytes
		// with "fLaC".
		super( Pattern.compile( "fLaC" ), (byte) 0, new WavePayloadParser() ) ;
	}
	@Override
	protected FlacPayload doParse(ObjectObtainer<InputStream> in, ObjectObtainer<ObjectPair<Integer, Matcher>> headerInfo,
			SizeReceiver receiver) throws Exception {
		// The header and the receiver are not consulted; the whole stream goes to the payload.
		return new FlacPayload( in, null ) ;
	}
}
