/*
 * Picks the punctuation after a unit from three things: the timing gap to the following unit, the
 * speaker's speed profile, and how long the current sentence has run so far. It reads the
 * iterator's current trunk and position, plus the iterator's per-trunk record of marks already
 * placed. init must be called first.
 */
package com.fenvaza.userInterface.postprocessing.punctuation;

import com.fenvaza.businessobjects.SpeakingSpeedProfile;
import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitIterator;
import com.fenvaza.userInterface.postprocessing.processors.PunctuationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decides punctuations for the trunk according to timing gap between transcription units
 * 
 */
public class TimeBasedPunctuationHandler implements PunctuationHandler {
	private TranscriptionUnitIterator iterator;
	
	@Override
	public void init(TranscriptionUnitIterator iterator) {
		this.iterator = iterator;
	}
	
	@Override
	public List<PuncationMark> getFollowPunctationMarks(TranscriptionUnitBase currentUnit) {
		ArrayList<PuncationMark> marks = new ArrayList<PuncationMark>();
		marks.add(_getFollowPunctationMarks(currentUnit));
		return marks;
	}
	
	
	public PuncationMark _getFollowPunctationMarks(TranscriptionUnitBase currentUnit) {
		// The unit at the iterator's current position is treated as the one following currentUnit.
		// When that position is past the end of the trunk, the trunk is closed with a paragraph.
		int newPos = iterator.getTrunkCurrentPos();
		
		if (newPos < iterator.getCurrentUnitFromTrunk().getTranscriptionUnits().size()) {
			TranscriptionUnitBase newUnitInSameTrunk = iterator.getCurrentUnitFromTrunk().getTranscriptionUnits().get(newPos);
			// A following unit with no positive start time gives nothing to measure, so no mark is
			// placed.
			if (newUnitInSameTrunk.getOccurTimeInAudioFileInMS() <= 0) {
				return PuncationMark.none;
			}
			
			// A colon at the end of the following unit, or a sentence-start flag on it, overrides
			// the timing rules.
			if (newUnitInSameTrunk.getText().trim().endsWith(":")) return PuncationMark.paragraph;
			if (newUnitInSameTrunk.isSentenceStart()) return PuncationMark.sentence;
			
			SpeakingSpeedProfile speakerProfile = iterator.getSpeakingSpeedProfile();
			
			// Gap thresholds are checked in rising order: aggressive comma, comma, sentence,
			// paragraph. In each band above the first, the sentence length so far chooses between
			// two marks. For example, a gap between the comma and sentence gaps gives a comma, or
			// a sentence once the sentence has reached its ideal maximum length.
			long gap = newUnitInSameTrunk.getOccurTimeInAudioFileInMS() - currentUnit.getEndTimeInAudioFileInMS();
			long sentenceLenInMilliS = getSentenceLengthInMilliSecondsSoFar(iterator.getCurrentUnitFromTrunk(), currentUnit);
			
			if (gap < speakerProfile.getAppressiveCommaGap()) return PuncationMark.none;
	
			else if (gap < speakerProfile.getCommaGap()) {
				if (sentenceLenInMilliS < speakerProfile.getThresholdToBecomeAgreesive4CommaPauseInMilliSeconds()) return PuncationMark.none;
				
				return PuncationMark.comma;
			} else if (gap < speakerProfile.getSentenceGap()) {
				if (sentenceLenInMilliS >= speakerProfile.getIdealMaxLenOfSentenceInMilliSeconds()) return PuncationMark.sentence;
				
				return PuncationMark.comma;
			} else if (gap < speakerProfile.getParagraphGap()) {
				if (sentenceLenInMilliS < speakerProfile.getMinSentenceLenInMilliSeconds()) return PuncationMark.comma;
				
				return PuncationMark.sentence;
			} else {
				if (sentenceLenInMilliS < speakerProfile.getIdealLength4ParagraphInMilliSeconds()) return PuncationMark.sentence;
				
				return PuncationMark.paragraph;
			}
		} else {
			return PuncationMark.paragraph;
		}
	}
	
	/**
	 * Length of the current sentence up to the end of curUnit, measured from the unit following the
	 * last sentence-ending mark before it, or from the trunk's first unit if none is found.
	 */
	private long getSentenceLengthInMilliSecondsSoFar(TranscriptionTrunk trunk, TranscriptionUnitBase curUnit) {
		Map<TranscriptionUnitBase, List<PuncationMark>> previousMarks = iterator.getTrunk2LastSentenceEndPos().get(trunk);
		long trunkStart = trunk.getTranscriptionUnits().get(0).getOccurTimeInAudioFileInMS();
		// With no recorded marks for this trunk, the length is measured from the trunk's first unit.
		if (previousMarks == null || previousMarks.size() == 0) return curUnit.getEndTimeInAudioFileInMS() - trunkStart;
			
		// Scans backwards from the unit before curUnit. The first earlier unit carrying a mark
		// other than none or comma ends the previous sentence, so the sentence starts at the unit
		// after it. Example: with a sentence mark on unit 2 and curUnit at index 5, the length is
		// unit 5's end minus unit 3's start.
		for (int i = trunk.getIndex(curUnit) - 1; i >= 0; i--) {
			List<PuncationMark> marks = previousMarks.get(trunk.getTranscriptionUnits().get(i));
			if (marks != null) {
				for (PuncationMark m : marks) {
					if (!PuncationMark.none.equals(m) && !PuncationMark.comma.equals(m)) {
						TranscriptionUnitBase sentenceStart = trunk.getTranscriptionUnits().get(i+1);
						return curUnit.getEndTimeInAudioFileInMS() - sentenceStart.getOccurTimeInAudioFileInMS();
					}
				}
			}
		}
		
		// No sentence-ending mark was found before curUnit, so everything in the trunk up to it
		// counts as one sentence.
		return curUnit.getEndTimeInAudioFileInMS() - trunkStart;
	}
	
	@Override
	public boolean isPunctationMarkWord(TranscriptionUnitBase currentUnit) {
		// The timing approach never treats a word as a punctuation word.
		return false;
	}
}
