package com.fenvaza.businessobjects.decodingresults;

/**
 * A punctuation mark placed before or after a unit. none stands for "no mark here" and has no
 * value; paragraph and titleLine are line breaks rather than printed characters.
 */
public enum PuncationMark {
	none("", false),
	sentence(".", true),
	comma(",", false),
	paragraph("\n", true),
	colon(":", false),
	titleLine("", false);

	private String value;
	private boolean sentenceBoundary;

	private PuncationMark(String value, boolean sentenceBoundary) {
		this.value = value;
		this.sentenceBoundary = sentenceBoundary;
	}

	/**
	 * The text the mark writes, e.g. "." for sentence.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * True for the marks that end a sentence: sentence and paragraph.
	 */
	public boolean isSentenceBoundary() {
		return sentenceBoundary;
	}
}
