package com.fenvaza.index;

import com.fenvaza.constants.SearchConstants;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.snowball.SnowballFilter;

public class AudioAnalyzer extends Analyzer {
  
	private Locale locale ;

	public AudioAnalyzer( Locale locale ) throws Exception {
		this.locale = locale ;
	}

  /** Constructs an {@link AudioTokenizer}, filtered by a {@link StopFilter}
  * and a {@link SnowballFilter} when a stemmer is available for the locale. */
	public TokenStream tokenStream(String fieldName, Reader reader) {
	    return _tokenStream( fieldName, reader, false ) ;
	}
	
	/** Builds the token stream; when set4Reuse is true the tokenizer is kept per thread for later reuse. */
	private TokenStream _tokenStream( String fieldName, Reader reader, boolean set4Reuse ) {
		try{
			AudioTokenizer audioTokenizer = new AudioTokenizer( reader );
			if ( set4Reuse )
				prevAudioTokenizer.set( audioTokenizer );
			// Without a stemmer the raw tokenizer is returned, so stop words are kept too.
			if ( !SearchConstants.Util.isStemmerAvailable( locale ) )
				return audioTokenizer;
	    // The Snowball stemmer is chosen by the English display language name, e.g. "French" for
	    // Locale.FRENCH.
	    return new SnowballFilter( 
	    			new StopFilter( 
	    				true,  
	    				audioTokenizer, 
	    				StopWordsMan.getStopWordsAsSet( locale ) ), 
	    			locale.getDisplayLanguage( Locale.ENGLISH )); 
		}catch( Exception exp ){
			// tokenStream cannot throw checked exceptions, so stop-word loading failures are
			// wrapped.
			throw new RuntimeException( exp ) ;
		}

	}
	
	/**
	 * One tokenizer per analyzer and thread, so neither other threads nor other analyzers reset its reader.
	 */
	private ThreadLocal< AudioTokenizer > prevAudioTokenizer = new ThreadLocal< AudioTokenizer >() ;
	/** Reuses the previous token stream by resetting the thread's stored tokenizer
	 *  onto the new reader, building a new stream when none is available. */
	@Override
	public TokenStream reusableTokenStream(String fieldName, Reader reader) throws IOException {
		AudioTokenizer tokenizer = prevAudioTokenizer.get();
		// Both are needed: the stored tokenizer is what gets reset and the previous stream is what
		// gets returned, so a fresh pair is built when either is missing.
		if (tokenizer == null || this.getPreviousTokenStream() == null) {
			this.setPreviousTokenStream(_tokenStream( fieldName, reader, true ));
		}else
			tokenizer.reset(reader);
		return (TokenStream) this.getPreviousTokenStream();
	}
	
	public void close(){
		super.close();
		// Only the calling thread's tokenizer is closed and cleared.
		AudioTokenizer tokenizer = prevAudioTokenizer.get();
		if ( tokenizer != null ) {
			try {
				tokenizer.close();
			} catch (IOException e) { throw new RuntimeException( e ) ; }
			prevAudioTokenizer.set( null ) ;
		}
	}

}
