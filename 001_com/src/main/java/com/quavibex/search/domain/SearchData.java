/*
 * Holds the parameters of a search request behind the SearchInputData interface: the query,
 * paging, how much context to display, a fuzzy search option and a source key. Fields start with
 * defaults, and each setter stores its value without checking it.
 */
package com.quavibex.search.domain;

import com.fenvaza.businessobjects.SearchInputData;
import com.fenvaza.util.PCNGConfig;

public class SearchData implements SearchInputData {
	private String query;
	private boolean aggressiveFiltering = true;// default to be true
	
	/**
	 * Left at its default of 0 unless set.
	 */
	private int pageNumber;
	private int recordsPerPage = 200; 
	/**
	 * Read from configuration each time an instance is created, falling back to 0 when the key
	 * gives no value.
	 */
	private int context4Display =  PCNGConfig.getInstance().getConfigAsInt("search.result.default.context.length", 0);
	/**
	 * Stored as the name of a FuzzySearchOption constant; setFuzzySearch accepts any string.
	 */
	private String fuzzySearch = FuzzySearchOption.Disable.toString();
	
	private String sourceKey;

	@Override
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	
	public boolean isAggressiveFiltering() {
		return aggressiveFiltering;
	}
	public void setAggressiveFiltering(boolean activeFiltering) {
		this.aggressiveFiltering = activeFiltering;
	}

	@Override
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public int getRecordsPerPage() {
		return recordsPerPage;
	}
	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}
	
	@Override
	public int getContext4Display() {
		return context4Display;
	}
	public void setContext4Display(int context4Display) {
		this.context4Display = context4Display;
	}
	public String getFuzzySearch() {
		return fuzzySearch;
	}
	public void setFuzzySearch(String fuzzySearch) {
		this.fuzzySearch = fuzzySearch;
	}
	public String getSourceKey() {
		return sourceKey;
	}
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

}
