/*
 * Combines several SharingFilterCreator objects so that callers see a single creator. Each filter
 * request asks every registered creator in order and ORs the non-empty filters together, keeping
 * each creator's session data in a map keyed by that creator. The map is the session data the
 * caller hands back to addAccessInfo, which lets each contributing creator tag the search results
 * and then requires that every result carries access info.
 */
package com.fenvaza.sharing;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.businessobjects.recordingAccess.RecordingAccessInfo;
import com.fenvaza.util.DisasterUtil;
import com.fenvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RecordingSearchFilterManager implements SharingFilterCreator {

	private static final RecordingSearchFilterManager instance = new RecordingSearchFilterManager();
	public static RecordingSearchFilterManager getInstance() {
		return instance;
	}
	/**
	 * Starts with the owner creator only; creators passed to add are asked after it, in the order
	 * they were added.
	 */
	private ArrayList<SharingFilterCreator> filterCreators = new ArrayList<SharingFilterCreator>();
	
	private RecordingSearchFilterManager() {
		filterCreators.add(SharingFilterCreator_Owner.getInstance());
	}
	
	public void add (SharingFilterCreator sfc) {
		filterCreators.add(sfc);
	}
	
	@Override
	public SearchTermsModificationResult getLuceneSearchFilter(String rawTerms, SubscriberBO smmBO) throws Exception {
		HashMap<SharingFilterCreator, Object> sessionData = new HashMap<SharingFilterCreator, Object>();
		StringBuffer filters = new StringBuffer();
		
		for (SharingFilterCreator sfc: filterCreators){
			SearchTermsModificationResult result = sfc.getLuceneSearchFilter(rawTerms, smmBO);
			// A creator that returns null or an empty filter adds nothing and gets no entry in the
			// session-data map. For filters a and b the result is " (a)  OR  (b) ".
			if (result != null && !StringUtil.getInstance().isEmpty(result.getSearchFilter()) ){
				if (filters.length() > 0)	filters.append(" OR ");
				
				filters.append(" (").append(result.getSearchFilter()).append(") ");
				sessionData.put(sfc, result.getSessionData());
			}
		}
		
		// When no creator gives a usable filter, the caller gets null rather than an empty filter.
		if (filters.length()==0) return null;
		return new SearchTermsModificationResult.Impl(sessionData, filters.toString());		
	}	

	@Override
	public SearchTermsModificationResult getSQLSearchFilter(SubscriberBO smmBO) throws Exception {
		HashMap<SharingFilterCreator, Object> sessionData = new HashMap<SharingFilterCreator, Object>();
		StringBuffer filters = new StringBuffer();
		
		for (SharingFilterCreator sfc: filterCreators){
			SearchTermsModificationResult result = sfc.getSQLSearchFilter(smmBO);
			if (result != null && !StringUtil.getInstance().isEmpty(result.getSearchFilter()) ){
				if (filters.length() > 0)	filters.append(" OR ");
				
				filters.append(" (").append(result.getSearchFilter()).append(") ");
				sessionData.put(sfc, result.getSessionData());
			}
		}
		
		if (filters.length()==0) return null;
		return new SearchTermsModificationResult.Impl(sessionData, filters.toString());		
	}
	
	@Override
	public void addAccessInfo(Collection<RecordingBO> recordings, SubscriberBO smmBO, Object data){
		if (recordings==null || recordings.size()==0) return;
		@SuppressWarnings("unchecked")
		HashMap<SharingFilterCreator, Object> sessionData = (HashMap<SharingFilterCreator, Object>) data;
		// Only creators that contributed a filter are in the map, so only they tag the recordings.
		for (SharingFilterCreator sfc: sessionData.keySet()){
			Object thisSD = sessionData.get(sfc);
			sfc.addAccessInfo(recordings, smmBO, thisSD);
		}
		// A recording that no creator tagged with access info is reported to the system
		// administrator and ends the call with a RuntimeException, so the whole result set is
		// rejected.
		for (RecordingBO rbo: recordings){
			if (null==rbo.getRecordingAccessInfo()){
				String msg = "Invalid search results coming back from quavibex. " + smmBO + " does not have access authroizaton info to: " + rbo + ".";
				DisasterUtil.sendSysAdminEmail(msg, "Security Error: " + msg, null);
				throw new RuntimeException(msg);
			} 
		}
	}
	
	@Override
	public void addCustomProperties(Map<String, String> kvMap, RecordingBO smmRBO){
		for (SharingFilterCreator sfc: filterCreators){
			sfc.addCustomProperties(kvMap, smmRBO);
		}		
	}

	@Override
	public RecordingAccessInfo obtainValidAccessInfo(SubscriberBO smmBO, RecordingBO rid) throws Exception{
		// The first creator returning non-null wins, so the order of filterCreators decides which
		// access info is used; null means no creator grants access.
		for (SharingFilterCreator sfc: filterCreators){
			RecordingAccessInfo rai = sfc.obtainValidAccessInfo(smmBO, rid);
			if (rai!=null)	return rai;
		}
		return null;
	}
	

}
