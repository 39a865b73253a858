/*
 * Supplies stop words per language, keyed by the locale's English display name and cached in
 * static maps. English and French come from Lucene's built-in sets, and other languages are read
 * from a class resource. getStopWords builds an array from the set and caches it. Both methods
 * lock the class, so the nested call reenters the lock it already holds.
 */
package com.fenvaza.index;

import com.fenvaza.util.CallBack_WithException;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.closers.CloseHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;

public class StopWordsMan {

	private static final HashMap< String, String[] > languageStopWords = new HashMap< String, String[] >()  ;
	private static final HashMap< String, Set< String > > languageStopWordsAsSet = new HashMap< String, Set< String > >() ;
	
	public static synchronized Set< String > getStopWordsAsSet( Locale locale ) throws Exception{
		String lang = locale.getDisplayLanguage( Locale.ENGLISH );
		Set< String > s = languageStopWordsAsSet.get( lang );
		if ( s == null ){
			if ( "English".equals( lang ) )
				s = (Set< String >) StopAnalyzer.ENGLISH_STOP_WORDS_SET ;
			else if ( "French".equals( lang ) )
				s = (Set< String >) FrenchAnalyzer.getDefaultStopSet() ;
			else
				s = read( lang );
			// A null set is not cached, so the lookup runs again on the next call; a cached set is
			// handed out as the same shared instance.
			if ( s != null )
				languageStopWordsAsSet.put( lang, s );
		}
		return s ;		
	}
	
	public static synchronized String[] getStopWords( Locale locale ) throws Exception{
		String lang = locale.getDisplayLanguage( Locale.ENGLISH );
		String[] stopWords = languageStopWords.get( lang );
		if ( stopWords == null ){
			Set< String > s = getStopWordsAsSet( locale );
			if ( s != null ){
				stopWords = s.toArray( new String[ s.size() ] );
				languageStopWords.put( lang, stopWords );
			}
		}
		return stopWords ;
	}
	
	private static Set< String > read( String lang ) throws Exception{
		CloseHelper closer = new CloseHelper();
		try{
			InputStream in = 
				StopWordsMan.class.getResourceAsStream( "" ) ;
			closer.add( in ) ;
			final HashSet< String > words = new HashSet< String >() ;
			// Each string handed to the callback is trimmed and added, and the finally block
			// closes the stream even if reading throws.
			PCNGUtil.readStandardConfigFile(
				in, 
				new CallBack_WithException< String >(){
					public void onCallBack( String src ) throws Exception{
						words.add( src.trim() );
					}
				}
			) ;
			return words;
		} finally{
			closer.close() ;
		}
	}
	
}
