/*
 * Tokenizer that splits text on spaces and newlines into trimmed words and sets their character
 * offsets. A word gets a position increment of 1 only if it is the first after a newline or at the
 * start; all later words on the same line get 0, so they share one position. Each constructor
 * wraps the input in its own buffered reader and registers the term, offset and position
 * attributes. reset swaps in a new reader and restores the counters, so a reused tokenizer starts
 * like a new one.
 */
package com.fenvaza.index;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.AttributeSource;

public class AudioTokenizer extends Tokenizer {

	BufferedReader bufReader;
	
	 public AudioTokenizer(Reader input) {
		 super(input);
		 bufReader = new BufferedReader( input );
		 offsetAtt = addAttribute( OffsetAttribute.class ) ;
		 termAtt = addAttribute( TermAttribute.class ) ;
		 posAtt  = addAttribute( PositionIncrementAttribute.class );
	 }

	public AudioTokenizer(AttributeSource source, Reader input) {
		super(source, input);
		bufReader = new BufferedReader( input );
		offsetAtt = addAttribute( OffsetAttribute.class ) ;
		termAtt = addAttribute( TermAttribute.class ) ;
		posAtt  = addAttribute( PositionIncrementAttribute.class );
	}

	public AudioTokenizer(AttributeFactory factory, Reader input) {
		super(factory, input);
		bufReader = new BufferedReader( input );
		offsetAtt = addAttribute( OffsetAttribute.class ) ;
		termAtt = addAttribute( TermAttribute.class ) ;
		posAtt  = addAttribute( PositionIncrementAttribute.class );
	}
	private int offset  = 0 ;
	private boolean previousWasNewLine = true ;
	private TermAttribute termAtt;
	private OffsetAttribute offsetAtt;
	private PositionIncrementAttribute posAtt;
	
	/**
	 * Reads one character at a time until a delimiter or the end of input; delimiters with no text
	 * before them are skipped, and false is returned only when input ends with no pending word.
	 */
	@Override
	public final boolean incrementToken() throws IOException {
		clearAttributes();
		int c ;
		StringBuilder builder = new StringBuilder();
		while( true ){
			c = bufReader.read() ;
			offset++ ;
			if ( c == ' ' ||  c ==  '\n' ) {
				String word = builder.toString().trim() ;
				if ( word.length() > 0 )
					addTerm( word );
				// Set after addTerm, so the word just emitted uses the earlier flag; an empty word
				// keeps a pending newline, so a run of blanks after a newline still gives the next
				// word a new position.
				previousWasNewLine = c == '\n' || ( word.length() == 0 && previousWasNewLine ) ;
				if ( 0 == word.length() ) continue;
				break;
			}
			if ( c != -1 ) builder.append( (char) c ) ;
			else {
				String word = builder.toString().trim() ;
				if ( word.length() > 0 )
					addTerm( word );
				else
					return false;
				break;
			}
		}
		return true;
	}
	
	private void addTerm( String word ){
		int i  = word.length();
		char[] termBuffer = termAtt.termBuffer() ;
		if( termBuffer.length < i ) termBuffer = termAtt.resizeTermBuffer( i ) ;
		word.getChars( 0, i, termBuffer, 0 ) ;
		termAtt.setTermLength( i ) ;
		// offset already counts the delimiter, hence the -1: in "ab cd", "ab" is added at offset
		// 3, giving offsets 0 to 2.
		offsetAtt.setOffset(this.offset - i-1, this.offset-1);
		posAtt.setPositionIncrement( previousWasNewLine ? 1 : 0 );
	}

	@Override
	public final void end(){
		// set final offset
		final int finalOffset = offset;
		offsetAtt.setOffset(finalOffset, finalOffset);
	}
	
	@Override
	public void reset( Reader input ) throws IOException{
		super.reset( input );
		offset = 0 ;
		previousWasNewLine = true ;
		bufReader = new BufferedReader( input );
	}
	
	@Override
	public void close() throws IOException{
		super.close();
		if ( bufReader != null )
    		bufReader.close() ;
	}

}
