/*
 * Represents one matched span found by a search over a recording: a start and end offset in
 * seconds, the surrounding context text and a score, stored as a row that joins to its
 * RecordingSearchResult. JPA mapping is declared on the getters, so score and the
 * display-formatted context are @Transient and are not stored.
 */
package com.fenvaza.businessobjects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Holds the matched results of search (eg. audio doc search)
 *
 */
@Entity
@Table(name = "subscriber_search_match_hits")
public class Hit extends AbstractBO {
	private Integer startInSeconds;
	private Integer endInSeconds;
	private String context;
	private boolean helpful;
	private RecordingSearchResult searchResult;
	private long trunkId;
	
	private float score;

	public Hit(Integer startInSeconds, Integer endInSeconds, String context) {
		super();
		this.startInSeconds = startInSeconds;
		this.endInSeconds = endInSeconds;
		this.context = context;	
	}
	public Hit() {
	}

	@Column(name = "hit_start")
	public Integer getStartInSeconds() {
		return startInSeconds;
	}

	public void setStartInSeconds(Integer startInSeconds) {
		this.startInSeconds = startInSeconds;
	}
	@Column(name = "hit_end")
	public Integer getEndInSeconds() {
		return endInSeconds;
	}

	public void setEndInSeconds(Integer endInSeconds) {
		this.endInSeconds = endInSeconds;
	}
	@Column(name = "context_string", length = 5000)
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
	@Transient
	public String getContextFormatted4Display() {
		// Turns bold tags in the context into span elements with the matched class for display;
		// only the exact upper-case tags are replaced, and the stored context is left as it is.
		return context.replaceAll("<B>", "<span class=\"matched\">").replaceAll("</B>", "</span>");
	}
	
	public String toString(){
		return "Start: "+startInSeconds+" End: "+endInSeconds +" "+context
		+"(score "+score+")";
	}
	
	/**
	 * Two hits are equal when their start and end seconds match, whatever their context, score or
	 * owning result; any object that is not a Hit falls back to the base class comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Hit){
			Hit other = (Hit) obj;
			
			return other.startInSeconds.equals(startInSeconds) && other.endInSeconds.equals(endInSeconds);
		}
		return super.equals(obj);
	}
	/**
	 * Persisting or merging a hit also persists or merges its search result, linked through the
	 * match_id join column.
	 */
	@ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
	@JoinColumn(name = "match_id")
	public RecordingSearchResult getSearchResult() {
		return searchResult;
	}
	public void setSearchResult(RecordingSearchResult searchResult) {
		this.searchResult = searchResult;
	}
	
	public boolean isHelpful() {
		return helpful;
	}
	public void setHelpful(boolean helpful) {
		this.helpful = helpful;
	}
	public long getTrunkId() {
		return trunkId;
	}
	public void setTrunkId(long trunkId) {
		this.trunkId = trunkId;
	}
	@Transient
	public float getScore() {
		return score;
	}
	@Transient
	public void setScore(float score) {
		this.score = score;
	}
}
