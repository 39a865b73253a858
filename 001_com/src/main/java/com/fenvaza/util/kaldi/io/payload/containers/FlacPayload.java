/*
 * Turns FLAC audio into a WavePayload by piping the raw stream through an external command that
 * converts it to WAV in memory. Each obtain on the stream source reruns the conversion and
 * collects standard output and standard error in memory. It then checks the error output and the
 * result length before returning a stream over the WAV bytes.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.kaldi.io.payload.WavePayload;
import com.fenvaza.util.kaldi.io.payload.WavePayloadParser;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlacPayload extends ContainerPayloadBase<WavePayload> {
	
	public FlacPayload( ObjectObtainer<InputStream> bodyStream, Long bodySize ) {
		super( bodyStream, null, new WavePayloadParser() ) ;
	}
	@Override
	public WavePayload getPayload() throws Exception {
		return containedPayloadParser.parse( new ObjectObtainer<InputStream>() {
			@Override
			public InputStream obtain() throws Exception {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
				final ByteArrayOutputStream errOut = new ByteArrayOutputStream() ;
				final InputStream raw = FlacPayload.this.openRawStream() ;
				try {
					CommandRunnerUtil.execute(  raw,
							ExternalCmd.fromAbsoluteSafeCmd( "sox -t flac - -t wav -" ), baos, errOut, true);
				} finally {
					raw.close() ;
				}
				final String errStr = new String( errOut.toByteArray() ) ;
				// The converter's error output is scanned for its failure and warning markers, and
				// either one aborts with the error text in the message.
				if ( errStr.contains( "sox FAIL" ) || errStr.contains( "sox WARN" ) ) {
					throw new RuntimeException( "Convert flac to wav may have failed. \n" + errStr ) ;
				} 
				final byte wavBytes[]  = baos.toByteArray() ;
				// An output of exactly 45 bytes is rejected as an invalid WAV header.
				if ( wavBytes.length == 45 ) {
					throw new IOException( "Invalid wav header received." ) ;
				}
				return new ByteArrayInputStream( wavBytes ) ;				
			}
		}, null ) ;
	}
}
