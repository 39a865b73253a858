/*
 * Supplies the shared parse step for container formats: parse wraps header reading in a lazy,
 * cached obtainer and passes it with the data stream to the subclass's doParse. The header is read
 * only if something calls obtain on that obtainer, and at most once per parse call. It yields a
 * pair of header length and regex matcher. With a null pattern it yields (-1, null) without
 * touching the stream.
 */
package com.fenvaza.util.kaldi.io.payload.containers;

import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.InvalidArkDataException;
import com.fenvaza.util.kaldi.io.payload.AbstractPayloadParser;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.SizeReceiver;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ContainerPayloadParserBase <F extends Payload, T extends ContainerPayload<F>> extends AbstractPayloadParser<T> {
	
	protected final Pattern headerPattern ;
	protected final byte headerSeparator ;
	protected final PayloadParser<F> containedPayloadParser;
	public ContainerPayloadParserBase(Pattern headerPattern, byte headerDelimit,
			PayloadParser<F> containedPayloadParser) {
				this.headerPattern = headerPattern;
				this.headerSeparator = headerDelimit;
				this.containedPayloadParser = containedPayloadParser;
	}	
	
	
	
	
	@Override
	public final T parse( final ObjectObtainer<InputStream> dataStream, final SizeReceiver receiver )
			throws Exception {			
		return doParse( dataStream, new ObjectObtainer<ObjectPair<Integer, Matcher>>() {
			private ObjectPair<Integer, Matcher> obtained ;
			@Override public ObjectPair<Integer, Matcher> obtain() throws Exception {
				if ( obtained == null ) {
					int headerSize = -1 ;
					Matcher headerMatcher = null ;
					if ( headerPattern != null ) {  // we will parse the header						
						final InputStream in = dataStream.obtain() ;
						try {
							// A positive separator selects the delimited mode, which reads up to
							// the separator and regex-matches the text before it. Zero or a
							// negative byte selects an exact match against the pattern's source
							// text.
							if ( headerSeparator > 0 ) {						
								final byte headerBytes[] = PCNGUtil.readTill( in,  headerSeparator, 1024 ) ;  // read the first line
								if ( headerBytes == null ) {
									throw new InvalidArkDataException( "No header separator |" + headerSeparator + "| found after reading enough far" ) ;
								}
								final String header = new String( headerBytes ) ;								
								headerMatcher = headerPattern.matcher( header ) ;
								if ( !headerMatcher.matches() ) {
									throw new InvalidArkDataException( "Expecting proper header: " + headerPattern + ". Has |" + header + "|. Maybe the ark is corrupt?" ) ;
								}
								// Adds one for the separator byte itself, so "fIlE_1234:" gives 9
								// header bytes and a size of 10.
								headerSize = headerBytes.length + 1 ;
							} else {
								// Pattern.toString returns the source text, so here the first
								// bytes must equal that text literally; headerSize stays -1 in
								// this mode.
								final String headerExactMatch = headerPattern.toString () ;
								final byte headerBytes[] = new byte [ headerExactMatch.length() ] ;
								PCNGUtil.readAll( in, headerBytes ) ;
								if ( !headerExactMatch.equals( new String( headerBytes ) ) ) {
									throw new InvalidArkDataException("Expecting proper header: " + headerPattern ) ; 
								}
							}
						}finally {
							in.close() ;
						}											
					}
					obtained = new ObjectPair<Integer, Matcher>( headerSize, headerMatcher ) ;
				}
				
				return obtained ;
			}
		}, receiver  ) ;
	}
	
	
	protected abstract T doParse( ObjectObtainer<InputStream> dataStream, ObjectObtainer<ObjectPair<Integer, Matcher>> headerInfo, SizeReceiver onSizeReadInfo)
		throws Exception ;
}
