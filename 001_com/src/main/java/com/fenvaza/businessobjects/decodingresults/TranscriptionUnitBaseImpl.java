/*
 * Stores the text, start and end times, and sentence and filler flags of a transcription unit. It
 * supplies defaults for the rest of TranscriptionUnitBase: no punctuation marks, a Speaking event
 * type and an empty final-display step. Equality and hashing both come from toString, so two units
 * match whenever their filtered text and times print the same.
 */
package com.fenvaza.businessobjects.decodingresults;

import com.fenvaza.util.StringUtil;
import com.fenvaza.util.SupportedASRWords;

import java.util.Collections;
import java.util.List;

public abstract class TranscriptionUnitBaseImpl implements TranscriptionUnitBase {
	
	private static final long serialVersionUID = 7412264657672951538L;
	private long occurTimeInAudioFileInMS;
	private long endTimeInAudioFileInMS;
	private String text;
	private boolean filler;
	private boolean sentenceStart;
	private boolean sentenceEnd;
	
	/**
	 * Returns the stored text unfiltered and possibly null, unlike getText.
	 */
	public String getRawText(){
		return text;
	}

	public long getOccurTimeInAudioFileInMS() {
		return occurTimeInAudioFileInMS;
	}

	public void setOccurTimeInAudioFileInMS(long startTimeInMS) {
		this.occurTimeInAudioFileInMS = startTimeInMS;
	}
	
	public long getEndTimeInAudioFileInMS() {
		return endTimeInAudioFileInMS;
	}
	
	public void setEndTimeInAudioFileInMS(long endTimeInMS) {
		this.endTimeInAudioFileInMS = endTimeInMS;
	}
	
	public String getText() {
		if(text==null)
			return "";
		// Text containing no space is returned as is, so a lone marker word is never dropped.
		if(text.indexOf(" ")<0)
			return text;

		// drop Sphinx marker words from multi-word text
		StringBuilder sb = new StringBuilder();
		// Splits on single spaces and appends one space after each kept word; the final trim
		// removes the trailing one.
		for(String word : text.split(" ")){
			if(SupportedASRWords.isSphinxMarker(word)){
				continue;
			}
			sb.append(word).append(" ");
		}
		
		return sb.toString().trim();
	}

	public void setText(String txt) {
		this.text = txt;
	}
	
	public String getTextStartWithCapital() {
		// Works on the filtered text, so a leading marker word is gone before capitalizing. Text
		// that StringUtil treats as empty gives an empty string.
		if(StringUtil.getInstance().isEmpty(getText())){
			return "";
		}
		return getText().substring(0,1).toUpperCase() + getText().substring(1);
	}
	
	public boolean equals(Object obj){
		if(null == obj){
			return false;
		}
		// Any object whose toString output matches counts as equal, regardless of its class.
		return this.toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	@Override
	public String toString() {
		return "Text: " + getText() + "(" + getOccurTimeInAudioFileInMS()+"-"+getEndTimeInAudioFileInMS() + ")";
	}
	
	public boolean isBookmarked() {
		return false;
	}
	
	public boolean isFiller() {
		return filler;
	}

	public void setFiller(boolean filler) {
		this.filler = filler;
	}

	public boolean isSentenceStart() {
		return sentenceStart;
	}

	public void setSentenceStart(boolean sentenceStart) {
		this.sentenceStart = sentenceStart;
	}

	public boolean isSentenceEnd() {
		return sentenceEnd;
	}

	public void setSentenceEnd(boolean sentenceEnd) {
		this.sentenceEnd = sentenceEnd;
	}

	public List<PuncationMark> getPuncationMarkAfter(){
		return Collections.emptyList();
	}
	
	public List<PuncationMark> getPuncationMarkBefore(){
		return Collections.emptyList();
	}
	
	public SpeakEventType getSpeakEventType(){
		return SpeakEventType.Speaking;
	}
	
	public void prepare4FinalDisplay(){
	}
	
	public List<TranscriptionUnitBase> split(int maxNumberOfWordsPerSplit){
		return null;
	}
}
