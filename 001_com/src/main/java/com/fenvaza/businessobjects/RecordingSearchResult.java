/*
 * Represents one recording matched by a search, with its hits, relevance level and a link to the
 * owning search, persisted as a JPA entity through its getters. The recording object, matched
 * units, score and explanation are transient; the matched recording id, hits, relevance, helpful
 * flag and search link are mapped. The constructor points every hit back to this result.
 * SearchInstance uses merge to combine results and compareTo to order them.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "subscriber_search_matches")
public class RecordingSearchResult extends AbstractBO implements SearchResult, Comparable<RecordingSearchResult> {
	private static final long serialVersionUID = 4928113036628095548L;

	private RecordingBO result;
	private Set<TranscriptionUnitBase> matchedUnits;

	// hits
	private List<Hit> hits;

	private float relevenceLevel;

	private SearchInstance searchInstance; // for database ref only

	private boolean helpful;

	private long matchedRecordingId;

	// non-db
	private float score;

	private String explaination;

	/**
	 * Gives every hit this result as its back-reference, so the hit-owned searchResult link is
	 * filled in before persisting; hits must not be null here.
	 */
	public RecordingSearchResult(RecordingBO result, Set<TranscriptionUnitBase> matchedUnits, List<Hit> hits,
			float relevenceLevel, SearchInstance searchInstance) {
		super();
		this.result = result;
		this.matchedUnits = matchedUnits;
		this.hits = hits;
		this.relevenceLevel = relevenceLevel;
		this.searchInstance = searchInstance;
		for (Hit hit : hits) {
			hit.setSearchResult(this);
		}
	}

	/**
	 * No-argument constructor for JPA loading; all fields stay at their defaults.
	 */
	public RecordingSearchResult() {
	}

	@Transient
	public RecordingBO getResult() {
		return result;
	}

	@Transient
	public Set<TranscriptionUnitBase> getMatchedUnits() {
		return matchedUnits;
	}

	public float getRelevenceLevel() {
		return relevenceLevel;
	}

	@Transient
	public RecordingBO getRecordingBO() {
		return result;
	}

	/**
	 * The column value comes from the result when it is set, otherwise from the stored id.
	 */
	@Column(name = "match_recording_id")
	public long getMatchedRecordingId() {
		return result != null ? result.getTrackingId() : matchedRecordingId;
	}

	public void setMatchedRecordingId(long recordingId) {
		// kept for when the result is not set, e.g. after loading from the database
		this.matchedRecordingId = recordingId;
	}

	/**
	 * Returns an immutable empty list when hits is null, so callers must not add to it in that
	 * case.
	 */
	@OneToMany(mappedBy = "searchResult", cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
	@OrderBy("startInSeconds")
	public List<Hit> getHits() {
		if (hits == null) {
			return Collections.emptyList();
		}
		return hits;
	}

	@ManyToOne
	@JoinColumn(name = "search_id")
	public SearchInstance getSearchInstance() {
		return searchInstance;
	}

	public void setSearchInstance(SearchInstance searchInstance) {
		this.searchInstance = searchInstance;
	}

	public boolean isHelpful() {
		return helpful;
	}

	public void setHelpful(boolean helpful) {
		this.helpful = helpful;
	}

	/**
	 * Two results are equal when their recordings are equal and each of this result's hits has an
	 * equal hit in the other's list. The check runs one way only, so extra hits in the other
	 * result do not matter. Otherwise it falls back to the superclass comparison.
	 */
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj instanceof RecordingSearchResult) {

			RecordingSearchResult rsr = (RecordingSearchResult) obj;
			if (rsr.result.equals(result)) {

				for (Hit hit : hits) {

					boolean foundMatch = false;
					for (Hit otherHit : rsr.hits) {
						if (otherHit.equals(hit)) {
							foundMatch = true;
							break;
						}
					}
					if (!foundMatch) {
						return false;
					}
				}
				return true;
			}
		}
		return super.equals(obj);
	}

	/**
	 * Folds the other result's hits into this list. A hit equal to one already present only
	 * replaces that hit's context when the incoming context is longer (a 12-character context
	 * replaces an 8-character one). A hit with no equal is appended.
	 */
	public void merge(RecordingSearchResult rsr) {

		for (Hit otherHit : rsr.hits) {
			boolean mergedHit = false;
			for (Hit myHit : hits) {
				if (!myHit.equals(otherHit)) {
					continue;
				}
				// merge
				if (myHit.getContext().length() < otherHit.getContext().length()) {
					myHit.setContext(otherHit.getContext());
				}
				mergedHit = true;
				break;
			}
			if (mergedHit) {
				continue;
			}
			hits.add(otherHit);
		}

	}

	public void setResult(RecordingBO result) {
		this.result = result;
	}

	public void setHits(List<Hit> hits) {
		this.hits = hits;
	}

	public void setRelevenceLevel(float relevenceLevel) {
		this.relevenceLevel = relevenceLevel;
	}

	@Transient
	public float getScore() {
		return score;
	}

	@Transient
	public void setScore(float score) {
		this.score = score;
	}

	@Transient
	public String getExplaination() {
		return explaination;
	}

	@Transient
	public void setExplaination(String explaination) {
		this.explaination = explaination;
	}

	/**
	 * Prints a header with the recording id, score and hit count, then one tab-indented line per
	 * hit.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("recording " + result.getTrackingId() + " (score: " + score + ", "
				+ hits.size() + " hits)\n");
		for (Hit hit : hits) {
			sb.append("\t" + hit + "\n");
		}
		return sb.toString();
	}

	/**
	 * Orders better results first: equal results compare as 0, and a result without hits goes
	 * after one with hits. Then the higher best-hit score wins, then the higher total score. When
	 * all of that ties it returns -1, so a TreeSet keeps both entries instead of dropping one.
	 */
	public int compareTo(RecordingSearchResult o) {
		if (this.equals(o)) {
			return 0;
		} else if (hits == null || hits.size() == 0) {
			return 1;
		} else if (o.getHits().size() == 0) {
			return -1;
		}

		Hit myFirstHit = getBestHit();
		Hit otherFirstHit = o.getBestHit();
		if (myFirstHit.getScore() > otherFirstHit.getScore()) {
			return -1;
		} else if (otherFirstHit.getScore() > myFirstHit.getScore()) {
			return 1;
		}
		// first hit scores are equal. what about total score?
		if (this.getScore() > o.getScore()) {
			return -1;
		} else if (this.getScore() < o.getScore()) {
			return 1;
		}

		// total scores too are equal
		return -1;
	}

	/**
	 * Takes the hit at index 0, so it depends on the list's order and fails on an empty list;
	 * compareTo checks both sizes before calling it.
	 */
	@Transient
	public Hit getBestHit() {
		return hits.get(0);
	}

	/**
	 * Removes every hit whose score is at or below the minimum: with 0.5, a hit scoring 0.5 goes
	 * and one scoring 0.51 stays. Iterating over a copy lets hits change inside the loop without a
	 * ConcurrentModificationException.
	 */
	public void reFilterHitsByminimumScore(float mnimumHitScore) {
		for (Hit hit : new ArrayList<Hit>(hits)) {
			if (hit.getScore() <= mnimumHitScore) {
				hits.remove(hit);
			}
		}
	}
}
