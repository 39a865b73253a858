package com.fenvaza.businessobjects.decodingresults;

import java.io.Serializable;
import java.util.List;

/**
 * One piece of a transcript: a recognised word, a human correction or a group of units, with its
 * text, its place in the audio and the punctuation around it.
 */
public interface TranscriptionUnitBase extends Serializable {

	/**
	 * What happens in the audio during a unit. A type that prevents consecutive same events keeps
	 * only the last of a run of such units.
	 */
	public enum SpeakEventType {
		Speaking(false);

		private boolean preventConsecutiveSameEvents;

		private SpeakEventType(boolean preventConsecutiveSameEvents) {
			this.preventConsecutiveSameEvents = preventConsecutiveSameEvents;
		}

		public boolean isPreventConsecutiveSameEvents() {
			return preventConsecutiveSameEvents;
		}
	}

	public float getConfidence();

	public long getEndTimeInAudioFileInMS();

	public long getOccurTimeInAudioFileInMS();

	public List<PuncationMark> getPuncationMarkAfter();

	public List<PuncationMark> getPuncationMarkBefore();

	public long getRecordingTrackingId();

	public int getRepresentedBaseWords();

	public SpeakEventType getSpeakEventType();

	public String getText();

	public long getTrunkId();

	public boolean isFiller();

	public boolean isRawMachineResult();

	public boolean isSentenceEnd();

	public boolean isSentenceStart();

	public void prepare4FinalDisplay();

	/**
	 * Pieces of at most about maxNumberOfWordsPerSplit base words, or null when the unit is not
	 * split.
	 */
	public List<TranscriptionUnitBase> split(int maxNumberOfWordsPerSplit);
}
