/*
 * Read-only view of a paged search request: the query text, aggressive-filtering flag, context
 * size for display and the fuzzy-search choices.
 */
package com.fenvaza.businessobjects;

public interface SearchInputData extends PagedBasedRequest {

	public enum FuzzySearchOption {
		Enable, Disable, Automatic
	};

	/**
	 * @return search terms as text
	 */
	public String getQuery();

	boolean isAggressiveFiltering();

	public int getContext4Display();
}
