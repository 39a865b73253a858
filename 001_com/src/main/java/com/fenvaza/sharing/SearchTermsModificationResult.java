package com.fenvaza.sharing;

/**
 * 
 * To add a filter to lucene terms, you can do something like this: 
 * String: (aOriginalString) AND (yourOwnValue). Of couse, it would be better to enclose aOriginalString in parenthesis.
 * 
 */
public interface SearchTermsModificationResult { 
	
	public String getSearchFilter();
	/**
	 * Handed back unchanged to the same creator's addAccessInfo.
	 */
	public Object getSessionData();
	
	/**
	 * Holder pairing a filter string with opaque per-creator session data; it has no setters.
	 */
	public static class Impl implements SearchTermsModificationResult {
		
		private Object sessionData;
		private String newSearchTerms;
	
		public Impl(Object sessionData, String newSearchTerms){
			this.sessionData = sessionData;
			this.newSearchTerms = newSearchTerms;
		} 
		
		@Override
		public Object getSessionData() {
			return sessionData;
		}
		
		@Override
		public String getSearchFilter() {
			return newSearchTerms;
		}
	}
	
}
