/*
 * Wraps another TranscriptionUnitBase and forwards each method shown to it unchanged, including
 * prepare4FinalDisplay and split, so its results are exactly those of the wrapped unit. A subclass
 * can override individual methods to change one aspect while inheriting the rest of the
 * forwarding.
 */
package com.fenvaza.businessobjects.decodingresults;

import java.util.List;

public class Delegate implements TranscriptionUnitBase{

	private static final long serialVersionUID = -6107030657744025690L;
	/**
	 * Must be non-null: no method checks it, so any forwarded call on a null base throws
	 * NullPointerException.
	 */
	private TranscriptionUnitBase baseTUB;

	public Delegate(TranscriptionUnitBase baseTUB){
		this.baseTUB = baseTUB;
	}

	public float getConfidence() {
		return baseTUB.getConfidence();
	}

	public long getEndTimeInAudioFileInMS() {
		return baseTUB.getEndTimeInAudioFileInMS();
	}

	public long getOccurTimeInAudioFileInMS() {
		return baseTUB.getOccurTimeInAudioFileInMS();
	}

	public List<PuncationMark> getPuncationMarkAfter() {
		return baseTUB.getPuncationMarkAfter();
	}

	public List<PuncationMark> getPuncationMarkBefore() {
		return baseTUB.getPuncationMarkBefore();
	}

	public long getRecordingTrackingId() {
		return baseTUB.getRecordingTrackingId();
	}

	public int getRepresentedBaseWords() {
		return baseTUB.getRepresentedBaseWords();
	}

	public SpeakEventType getSpeakEventType() {
		return baseTUB.getSpeakEventType();
	}

	public String getText() {
		return baseTUB.getText();
	}

	public long getTrunkId() {
		return baseTUB.getTrunkId();
	}

	public boolean isFiller() {
		return baseTUB.isFiller();
	}

	public boolean isRawMachineResult() {
		return baseTUB.isRawMachineResult();
	}

	public boolean isSentenceEnd() {
		return baseTUB.isSentenceEnd();
	}

	public boolean isSentenceStart() {
		return baseTUB.isSentenceStart();
	}

	/**
	 * Acts on the wrapped unit itself, so any change it makes is also seen by every other holder
	 * of that unit.
	 */
	public void prepare4FinalDisplay() {
		baseTUB.prepare4FinalDisplay();
	}

	public List<TranscriptionUnitBase> split(int maxNumberOfWordsPerSplit) {
		return baseTUB.split( maxNumberOfWordsPerSplit);
	}
}
