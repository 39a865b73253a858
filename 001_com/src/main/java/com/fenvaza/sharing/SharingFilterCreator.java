package com.fenvaza.sharing;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.businessobjects.recordingAccess.RecordingAccessInfo;

import java.util.Collection;

/**
 * 
 * Creates search filters for recordings a subscriber may access and attaches the matching access info.
 * 
 */
public interface SharingFilterCreator extends CustomIndexedPropertyAppender {

	/**
	 * Lucene prefix for mandatory matches.
	 */
	public static String MATCH_MANDATORY = "+";
	/**
	 * A null result or an empty filter means this creator adds nothing to the search.
	 */
	public SearchTermsModificationResult getLuceneSearchFilter(String rawTerms, SubscriberBO smmBO) throws Exception;

	/**
	 * Builds the filter for SQL search. The filter is combined with the other filters, each enclosed in parenthesis.
	 */
	public SearchTermsModificationResult getSQLSearchFilter(SubscriberBO smmBO) throws Exception;	
	
	/**
	 * Sets access info on the recordings this creator grants. sessionData is what this creator
	 * returned with its filter.
	 */
	public void addAccessInfo(Collection<RecordingBO> recordings, SubscriberBO smmBO, Object sessionData);
	
	/**
	 * Returns null when this creator grants no access to the recording.
	 */
	public RecordingAccessInfo obtainValidAccessInfo(SubscriberBO smmBO, RecordingBO rid) throws Exception;
	
}
