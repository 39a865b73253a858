/*
 * Stores one subscriber search (its terms, options, paging and results) as a JPA entity and
 * decides when a new search can reuse an earlier one. mergeResults folds later result batches into
 * a sorted set, matching entries by recording id. isSameSearch and isSimilar compare requests at
 * different strictness. copyReusableData carries the estimated total across searches with the same
 * query. The paging fields are transient, so they are not stored with the row.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "subscriber_search_actions")
public class SearchInstance extends AbstractBO implements SearchInputData {
	private static final long serialVersionUID = -5360397469619013658L;

	private String searchTerms;

	private int context4Display;

	// so that we can compare with it
	private String sourceKey;

	private FuzzySearchOption fuzzySearchOption = FuzzySearchOption.Automatic;

	private boolean aggressiveFiltering = true;

	private Collection<RecordingSearchResult> searchResults;

	private boolean helpful;

	private long subscriberId;

	private Date createdAt = new Date();

	private int recordsPerPage;
	private int pageNumber;

	/**
	 * Starts at -1 and stays there until set directly or copied by copyReusableData.
	 */
	private int totalEstimatedRecords = -1;

	@Column(name = "search_terms", length = 6000)
	public String getQuery() {
		return searchTerms;
	}

	public void setQuery(String searchTerms) {
		this.searchTerms = searchTerms;
	}

	/**
	 * Results are owned by RecordingSearchResult.searchInstance and loaded in relevenceLevel
	 * order; a null collection reads as an immutable empty list.
	 */
	@OneToMany(mappedBy = "searchInstance", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	@OrderBy("relevenceLevel")
	public Collection<RecordingSearchResult> getSearchResults() {
		if (searchResults == null) {
			return Collections.emptyList();
		}
		return searchResults;
	}

	public void resetSearchResults() {
		searchResults = null;
	}

	public void setSearchResults(Collection<RecordingSearchResult> searchResults) {
		this.searchResults = searchResults;
	}

	public boolean isHelpful() {
		return helpful;
	}

	public void setHelpful(boolean helpful) {
		this.helpful = helpful;
	}

	/**
	 * The first batch becomes a TreeSet ordered by RecordingSearchResult.compareTo. Each result in
	 * a later batch is matched against existing results by recording id: a match absorbs the new
	 * hits through merge, and an unmatched result is added.
	 */
	public void mergeResults(Collection<RecordingSearchResult> newResults) {
		if (searchResults == null) {
			searchResults = new TreeSet<RecordingSearchResult>(newResults);
		} else {
			// look for match
			for (RecordingSearchResult rsr : newResults) {

				RecordingSearchResult previousMatchRecording = null;
				// look for match
				for (RecordingSearchResult oldRsr : searchResults) {
					if (oldRsr.getMatchedRecordingId() == rsr.getMatchedRecordingId()) {
						previousMatchRecording = oldRsr;
						break;
					}
				}
				if (previousMatchRecording == null) {
					searchResults.add(rsr);
				} else {
					previousMatchRecording.merge(rsr);
				}
			}
		}
	}

	public String toString() {
		return "Terms: |" + searchTerms + "|, fuzzy: " + fuzzySearchOption;
	}

	@Column(name = "subscriber_id")
	public long getSubscriberId() {
		return this.subscriberId;
	}

	public void setSubscriberId(long subscriberId) {
		this.subscriberId = subscriberId;
	}

	/**
	 * Requires a case-sensitive match of the query plus identical paging and context size; the
	 * fuzzy option, filtering and source key are not compared.
	 */
	public boolean isSameSearch(SearchInputData data) {
		if (!searchTerms.equals(data.getQuery())) {
			return false;
		}
		return (recordsPerPage == data.getRecordsPerPage() && pageNumber == data.getPageNumber()
				&& context4Display == data.getContext4Display());
	}

	/**
	 * Terms and source key must always match, and with exactSearch false that is enough. With
	 * exactSearch true, context size, fuzzy option, filtering and paging must match too.
	 */
	public boolean isSimilar(SearchInstance other, boolean exactSearch) {
		if (!StringUtil.getInstance().equals(searchTerms, other.searchTerms)) {
			return false;
		}
		if (!StringUtil.getInstance().equals(sourceKey, other.sourceKey)) {
			return false;
		}
		if (!exactSearch) {
			return true;
		}
		if (context4Display != other.context4Display) {
			return false;
		}
		if (!getFuzzySearchOption().equals(other.getFuzzySearchOption())) {
			return false;
		}
		if (aggressiveFiltering != other.aggressiveFiltering) {
			return false;
		}
		if (recordsPerPage != other.recordsPerPage) {
			return false;
		}
		if (pageNumber != other.pageNumber) {
			return false;
		}
		return true;
	}

	/**
	 * A null option reads as Automatic, so isSimilar compares the same effective value.
	 */
	public FuzzySearchOption getFuzzySearchOption() {
		if (fuzzySearchOption == null) {
			return FuzzySearchOption.Automatic;
		}
		return fuzzySearchOption;
	}

	public void setFuzzySearchOption(FuzzySearchOption fuzzySearchOption) {
		this.fuzzySearchOption = fuzzySearchOption;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isAggressiveFiltering() {
		return aggressiveFiltering;
	}

	public void setAggressiveFiltering(boolean activeFiltering) {
		this.aggressiveFiltering = activeFiltering;
	}

	@Transient
	public int getRecordsPerPage() {
		return this.recordsPerPage;
	}

	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	@Transient
	public int getPageNumber() {
		return this.pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Compares queries ignoring case, so "Budget" and "budget" match, and then copies only the
	 * estimated total. Returns false when prev is null or the queries differ.
	 */
	public boolean copyReusableData(SearchInstance prev) {
		if (prev == null) {
			return false;
		}
		if (!StringUtil.getInstance().equals(getQuery().toLowerCase(), prev.getQuery().toLowerCase())) {
			return false;
		}
		totalEstimatedRecords = prev.getTotalEstimatedRecords();
		return true;
	}

	public int getTotalEstimatedRecords() {
		return totalEstimatedRecords;
	}

	public void setTotalEstimatedRecords(int totalEstimatedRecords) {
		this.totalEstimatedRecords = totalEstimatedRecords;
	}

	public int getContext4Display() {
		return context4Display;
	}

	public void setContext4Display(int context4Display) {
		this.context4Display = context4Display;
	}

	@Column(length = 500)
	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

}
