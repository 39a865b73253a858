/*
 * Merges the transcription units of several trunks into one stream ordered by start time, where
 * start time is the unit's occur time plus its trunk's time shift. Along the way it drops
 * punctuation-mark words, joins adjacent identical words, and keeps sentence and speaker-paragraph
 * counters. Each trunk's read position lives in trunk2Pos, and _next either stays in the current
 * trunk or scans every trunk for the earliest unit. Follow punctuation marks are worked out lazily
 * for currentUnit and cached per trunk, so every mark query answers for whatever next() last
 * returned. The PunctuationHandler comes from the last trunk's dictation format and is initialised
 * with this iterator.
 */
package com.fenvaza.businessobjects.decodingresults;

import com.fenvaza.businessobjects.AudioEvent;
import com.fenvaza.businessobjects.PersonBO;
import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SpeakingSpeedProfile;
import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.userInterface.postprocessing.processors.PunctuationHandler;
import com.fenvaza.util.LanguageUtil;
import com.fenvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TranscriptionUnitIterator implements Iterator<TranscriptionUnitBase> {
	/**
	 * getNumberOfPages divides the total unit count by this value, rounding up.
	 */
	public static final int WORDS_PER_PAGE = 2000;
	private static final Logger logger = Logger.getLogger(TranscriptionUnitIterator.class);
	/**
	 * Trunk of the unit returned before the current one; isHasTrunkChanged compares it with
	 * currentUnitFromTrunk by identity.
	 */
	private TranscriptionTrunk previousUnitFromTrunk;
	private TranscriptionUnitBase currentUnit;
	private TranscriptionTrunk currentUnitFromTrunk;
	public enum BookmarkType {
		ByGuest, Normal, None
	}
	/**
	 * Holds each trunk's index of the next unit to read. Its key set is also the trunk list that
	 * every scan walks, in HashMap order.
	 */
	private HashMap<TranscriptionTrunk, Integer> trunk2Pos = new HashMap<TranscriptionTrunk, Integer>();
	/**
	 * Sentence counter per trunk. It feeds getCurrentSentenceUniqueId and is raised whenever a
	 * sentence or paragraph boundary is crossed.
	 */
	private HashMap<TranscriptionTrunk, Integer> trunkSentencePos = new HashMap<TranscriptionTrunk, Integer>();
	/**
	 * Cache of computed follow marks, by trunk and then by unit, filled by cachePuncationMark; the
	 * none mark is never stored.
	 */
	private HashMap<TranscriptionTrunk, Map<TranscriptionUnitBase, List<PuncationMark>>> trunk2LastSentenceEndPos = new HashMap<TranscriptionTrunk, Map<TranscriptionUnitBase, List<PuncationMark>>>();
	/**
	 * Created only when at least one trunk is given. getPrefixBookmarkType removes each marking
	 * once it is reported.
	 */
	private Set<AudioEvent> markings;
	private int speakerParagaphSeqNumberInWholeConversation;
	private long wordPos;
	/**
	 * When non-null, this map replaces all computed follow marks: a unit missing from it has no
	 * marks at all.
	 */
	private HashMap<TranscriptionUnitBase, PuncationMark> customPuncationMarks;
	private PunctuationHandler punctuationHandler;
	/**
	 * Units already joined into an earlier identical word; next() passes over them.
	 */
	private HashSet<TranscriptionUnitBase> skipped = new HashSet<TranscriptionUnitBase>();

	/**
	 * Every trunk starts at unit 0 and sentence 0. With an empty list the format is none and
	 * markings stays null.
	 */
	public TranscriptionUnitIterator(List<TranscriptionTrunk> transcriptions) {
		TranscriptionTrunk aTrunk = null;
		for (Iterator iterator = transcriptions.iterator(); iterator.hasNext();) {
			aTrunk = (TranscriptionTrunk) iterator.next();
			trunk2Pos.put(aTrunk, 0);
			trunkSentencePos.put(aTrunk, 0);
		}
		RecordingBO.DictationFormat dictationFormat;
		if (transcriptions.size() > 0) {
			markings = new HashSet<AudioEvent>();
			dictationFormat = aTrunk.getRecordingBO().getDictationFormat();
		} else {
			dictationFormat = RecordingBO.DictationFormat.none;
		}
		setPunctuationHandler(dictationFormat.createPunctuationHandler());
	}

	public boolean isHasTrunkChanged() {
		return currentUnitFromTrunk != previousUnitFromTrunk;
	}

	public int getCurrentSentenceIndexInTrunk() {
		return trunkSentencePos.get(currentUnitFromTrunk);
	}

	public int getUnitIndexInTrunk() {
		return currentUnitFromTrunk.getIndex(currentUnit);
	}

	@Override
	public boolean hasNext() {
		TranscriptionTrunk tt;
		for (Iterator iterator = trunk2Pos.keySet().iterator(); iterator.hasNext();) {
			tt = (TranscriptionTrunk) iterator.next();
			if (tt != null) {
				Integer pos = trunk2Pos.get(tt);
				List<TranscriptionUnitBase> units = tt.getTranscriptionUnits();
				while (units != null && pos < units.size()) {
					TranscriptionUnitBase newUnitInSameTrunk = units.get(pos++);
					if (!punctuationHandler.isPunctationMarkWord(newUnitInSameTrunk)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public TranscriptionUnitBase next() {
		TranscriptionUnitBase tub = _next();
		wordPos++;
		// _next only reads the unit at the stored position, so the position is consumed here.
		if (currentUnitFromTrunk != null)
			trunk2Pos.put(currentUnitFromTrunk, trunk2Pos.get(currentUnitFromTrunk) + 1);
		if (isHasTrunkChanged()) {
			speakerParagaphSeqNumberInWholeConversation++;
		}
		if (tub != null) {
			if (punctuationHandler.isPunctationMarkWord(tub)) {
				return next();
			}
			TranscriptionUnitBase nextUnitInTime = _getNextUnPlayedUnitInTime();
			TranscriptionUnitBase.SpeakEventType event = tub.getSpeakEventType();
			// When this unit and the next unit in time both carry events that prevent repeats,
			// this one is dropped, so a run keeps only its last event.
			if (event != null && event.isPreventConsecutiveSameEvents() && nextUnitInTime != null
					&& nextUnitInTime.getSpeakEventType() != null
					&& nextUnitInTime.getSpeakEventType().isPreventConsecutiveSameEvents()) {
				return next();
			}
			// Example: tub "yes" at 1000–1300 ms and the next unit "yes" at 1400–1700 ms. The
			// Delegate reports 1000–1700, and the second unit goes into skipped. Times are raw
			// audio-file times without the trunk shift.
			if (nextUnitInTime != null && !skipped.contains(tub) && tub.getText().equals(nextUnitInTime.getText())) {
				final long start = tub.getOccurTimeInAudioFileInMS();
				final long end = nextUnitInTime.getEndTimeInAudioFileInMS();
				skipped.add(nextUnitInTime);
				tub = new Delegate(tub) {
					public long getEndTimeInAudioFileInMS() {
						return end;
					}
					public long getOccurTimeInAudioFileInMS() {
						return start;
					}
				};
			}
			if (skipped.contains(tub)) {
				return next();
			}
		}

		return tub;
	}

	/**
	 * Stays in the current trunk if its next unit has no positive start time, or if the previous
	 * unit's follow marks contain none. In that case no other trunk is compared. Otherwise it
	 * moves on to the scan below.
	 */
	public TranscriptionUnitBase _next() {
		if (currentUnitFromTrunk != null) {
			final int newPos = trunk2Pos.get(currentUnitFromTrunk);
			if (newPos < currentUnitFromTrunk.getTranscriptionUnits().size()) {
				TranscriptionUnitBase newUnitInSameTrunk = currentUnitFromTrunk.getTranscriptionUnits()
						.get(newPos);
				if (newUnitInSameTrunk.getOccurTimeInAudioFileInMS() <= 0
						|| getFollowPunctationMarks().contains(PuncationMark.none)) {
					// These mark queries still read the previous unit, because currentUnit is
					// replaced only afterwards.
					if (isFollowBySentenceOrAboveBreak() && previousUnitFromTrunk != null) {
						trunkSentencePos.put(currentUnitFromTrunk,
								trunkSentencePos.get(currentUnitFromTrunk) + 1);
					}
					previousUnitFromTrunk = currentUnitFromTrunk;
					currentUnit = newUnitInSameTrunk;
					return newUnitInSameTrunk;
				}
			}
		}
		// Worked out before currentUnit is cleared, since isFollowBySentenceOrAboveBreak reads the
		// previous unit.
		boolean need2BreakSentence = false;
		if (isFollowBySentenceOrAboveBreak()) {
			need2BreakSentence = true;
		}
		previousUnitFromTrunk = currentUnitFromTrunk;
		currentUnitFromTrunk = null;
		currentUnit = null;
		// Picks the smallest start time plus shift. Example: trunk A at 500 ms with a 1000 ms
		// shift gives 1500, and trunk B at 1200 ms with no shift gives 1200, so B is chosen. On a
		// tie, the first trunk in HashMap order wins.
		for (Iterator iterator = trunk2Pos.keySet().iterator(); iterator.hasNext();) {
			TranscriptionTrunk newTrunk = (TranscriptionTrunk) iterator.next();
			Integer pos = trunk2Pos.get(newTrunk);
			if (pos >= newTrunk.getTranscriptionUnits().size()) {
				continue;
			}
			TranscriptionUnitBase newUnit = newTrunk.getTranscriptionUnits().get(pos);
			if (currentUnit == null
					|| (currentUnit.getOccurTimeInAudioFileInMS() + currentUnitFromTrunk
							.getTimeShiftInRecordingInMS()) > (newUnit
							.getOccurTimeInAudioFileInMS() + newTrunk.getTimeShiftInRecordingInMS())) {
				currentUnit = newUnit;
				currentUnitFromTrunk = newTrunk;
			}

		}
		// A change of trunk always closes the previous sentence.
		if (previousUnitFromTrunk != currentUnitFromTrunk) {
			need2BreakSentence = true;
		}
		if (!need2BreakSentence) {
			// currentUnit is already the new unit here, so this checks the unit after it in the
			// same trunk.
			TranscriptionUnitBase nextUnit = fetchFromSameTrunk(1);
			if (nextUnit != null) {
				List<PuncationMark> pun_marks = nextUnit.getPuncationMarkBefore();
				if (pun_marks != null) {
					PuncationMark mark;
					for (Iterator iterator = pun_marks.iterator(); iterator.hasNext();) {
						mark = (PuncationMark) iterator.next();
						if (mark.isSentenceBoundary()) {
							need2BreakSentence = true;
							break;
						}
					}
				}
			}
		}
		// Raises the counter of the trunk that the sentence belonged to. On the first call nothing
		// is raised, because there is no previous trunk.
		if (need2BreakSentence && previousUnitFromTrunk != null) {
			trunkSentencePos.put(previousUnitFromTrunk, trunkSentencePos.get(previousUnitFromTrunk) + 1);
		}
		return currentUnit;
	}
	
	public TranscriptionUnitBase fetchFromSameTrunk(int pos) {
		if (currentUnit != null) {
			return fetchFromSameTrunk(currentUnit, pos);
		}
		return null;
	}

	/**
	 * The first trunk that contains anchor is used; returns null if no trunk holds it.
	 */
	public TranscriptionUnitBase fetchFromSameTrunk(TranscriptionUnitBase anchor, int pos) {
		for (TranscriptionTrunk tt : trunk2Pos.keySet()) {
			if (tt.contains(anchor)) {
				return fetchFromSameTrunk(anchor, pos, tt);
			}
		}
		return null;
	}

	/**
	 * Steps over filler units in the same direction. Example: index 4 and pos -1, with unit 3 a
	 * filler, retries pos -2 and returns unit 2. Returns null when out of range.
	 */
	private TranscriptionUnitBase fetchFromSameTrunk(TranscriptionUnitBase anchor, int pos, TranscriptionTrunk trunk) {
		int index = trunk.getIndex(anchor);
		if(index<0) {
			return null;
		}
		int newPos = index + pos;
		if (newPos >= 0 && newPos < trunk.getTranscriptionUnits().size()) {
			TranscriptionUnitBase tub = trunk.getTranscriptionUnits().get(newPos);
			if (tub.isFiller()) {
				return fetchFromSameTrunk(anchor, pos < 0 ? pos - 1 : pos + 1, trunk);
			}
			return tub;
		}
		return null;
	}

	/**
	 * Same earliest-start scan as in _next, but it leaves positions untouched and leaves out
	 * currentUnit itself.
	 */
	private TranscriptionUnitBase _getNextUnPlayedUnitInTime() {
		TranscriptionUnitBase nextUnitInTime = null;
		TranscriptionTrunk nextUnitTrunk = null;
		for (Iterator iterator = trunk2Pos.keySet().iterator(); iterator.hasNext();) {
			TranscriptionTrunk newTrunk = (TranscriptionTrunk) iterator.next();
			Integer pos = trunk2Pos.get(newTrunk);
			if (pos >= newTrunk.getTranscriptionUnits().size()) {
				continue;
			}
			TranscriptionUnitBase newUnit = newTrunk.getTranscriptionUnits().get(pos);
			if (newUnit != currentUnit && ((nextUnitInTime == null)
					|| (nextUnitInTime.getOccurTimeInAudioFileInMS() + nextUnitTrunk
							.getTimeShiftInRecordingInMS()) > (newUnit
							.getOccurTimeInAudioFileInMS() + newTrunk.getTimeShiftInRecordingInMS()))) {
				nextUnitInTime = newUnit;
				nextUnitTrunk = newTrunk;
			}

		}
		return nextUnitInTime;
	}

	/**
	 * Stores each mark except none under the current trunk and currentUnit, then returns the list
	 * it was given. A list holding only none is never cached, so it is worked out again on each
	 * call.
	 */
	private List<PuncationMark> cachePuncationMark(List<PuncationMark> marks) {
		if (marks != null && marks.size() > 0) {
			Map<TranscriptionUnitBase, List<PuncationMark>> previousMarks = trunk2LastSentenceEndPos
					.get(getCurrentUnitFromTrunk());
			for (Iterator iterator = marks.iterator(); iterator.hasNext();) {
				PuncationMark mark = (PuncationMark) iterator.next();
				if (PuncationMark.none.equals(mark)) {
					continue;
				}
				if (previousMarks == null) {
					previousMarks = new HashMap<TranscriptionUnitBase, List<PuncationMark>>();
					trunk2LastSentenceEndPos.put(getCurrentUnitFromTrunk(), previousMarks);
				}
				List<PuncationMark> set = previousMarks.get(currentUnit);
				if (set == null) {
					set = new ArrayList<PuncationMark>();
					previousMarks.put(currentUnit, set);
				}
				set.add(mark);
			}
		}
		return marks;
	}

	public boolean isHavingFollowPunctMark(PuncationMark mark) {
		List<PuncationMark> list = getFollowPunctationMarks();
		if (list == null) {
			return false;
		}
		return list.contains(mark);
	}

	/**
	 * Order: no trunk gives an empty list, then the custom map, then the cache, then a new
	 * computation that gets cached. Once the custom map is set, the cache is never read.
	 */
	public List<PuncationMark> getFollowPunctationMarks() {
		if (currentUnitFromTrunk == null) {
			return Collections.emptyList();
		}
		if (customPuncationMarks != null) {
			PuncationMark mark = customPuncationMarks.get(currentUnit);
			if (mark == null) {
				return Collections.emptyList();
			}
			ArrayList<PuncationMark> al = new ArrayList<PuncationMark>();
			al.add(mark);
			return al;
		}
		Map<TranscriptionUnitBase, List<PuncationMark>> previousMarks = trunk2LastSentenceEndPos
				.get(getCurrentUnitFromTrunk());
		if (previousMarks != null) {
			List<PuncationMark> marks = previousMarks.get(currentUnit);
			if (marks != null) {
				return marks;
			}
		}
		return cachePuncationMark(_getFollowPunctationMarks());
	}

	/**
	 * Walks back past fillers and punctuation-mark words to the nearest real word. It only
	 * consults cached marks, so the result is false if that word's marks were never queried.
	 */
	public boolean isPreviousPunctationMarkSentenceAboveBreak() {
		Map<TranscriptionUnitBase, List<PuncationMark>> previousMarks = trunk2LastSentenceEndPos
				.get(getCurrentUnitFromTrunk());
		if (previousMarks != null) {
			TranscriptionUnitBase prevUnit = null;
			for (int i = 1;; i++) {
				TranscriptionUnitBase tub = fetchFromSameTrunk(currentUnit, -1 * i);
				if (tub == null) {
					break;
				}
				if (punctuationHandler.isPunctationMarkWord(tub)) {
					continue;
				}
				prevUnit = tub;
				break;
			}
			if (prevUnit != null) {
				List<PuncationMark> marks = previousMarks.get(prevUnit);
				if (marks != null) {
					for (PuncationMark m : marks) {
						if (m.isSentenceBoundary()) {
							return true;
						}
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The handler is asked only when the fixed rules return null, meaning they made no decision.
	 */
	private List<PuncationMark> _getFollowPunctationMarks() {
		List<PuncationMark> fixed = _getFixedPunctuationMarks();
		if (fixed == null) {
			fixed = punctuationHandler.getFollowPunctationMarks(currentUnit);
		}
		return fixed;
	}

	/**
	 * Returns null for no decision and an empty list for a decided no-marks.
	 */
	private List<PuncationMark> _getFixedPunctuationMarks() {
		if (currentUnit == null) {
			return null;
		}
		ArrayList<PuncationMark> puncMarks = null;
		List<PuncationMark> predefined = currentUnit.getPuncationMarkAfter();
		if (predefined != null && predefined.size() > 0) {
			if (puncMarks == null) {
				puncMarks = new ArrayList<PuncationMark>();
			}
			puncMarks.addAll(predefined);
		}
		// Empty text returns an empty list, discarding any predefined marks collected above.
		if (StringUtil.getInstance().isEmpty(currentUnit.getText())) {
			return Collections.emptyList();
		}
		TranscriptionUnitBase nextUnit = fetchFromSameTrunk(1);
		if (nextUnit != null) {
			if (LanguageUtil.getInstance().isBreakWord(nextUnit.getText())) {
				if (puncMarks == null) {
					puncMarks = new ArrayList<PuncationMark>();
				}
				puncMarks.add(PuncationMark.comma);
				// Returns right away, so a sentence boundary before that same next unit is not
				// added as well.
				return puncMarks;
			}
			List<PuncationMark> pun_marks = nextUnit.getPuncationMarkBefore();
			if (pun_marks != null) {
				for (PuncationMark mark : pun_marks) {
					if (mark.isSentenceBoundary()) {
						if (puncMarks == null) {
							puncMarks = new ArrayList<PuncationMark>();
						}
						puncMarks.add(PuncationMark.sentence);
						break;
					}
				}
			}
		}
		if (puncMarks != null && puncMarks.size() > 0) {
			return puncMarks;
		} else {
			for (PuncationMark m : PuncationMark.values()) {
				// Marks with an empty value are skipped because endsWith("") is always true.
				if (StringUtil.getInstance().isEmpty(m.getValue())) {
					continue;
				}
				// Text that already ends in a mark's value, for example a unit ending in a period,
				// gets no extra marks.
				if (currentUnit.getText().endsWith(m.getValue())) {
					return Collections.emptyList();
				}
			}
		}
		return null;
	}

	public boolean isFollowedByCommaBreak() {
		return isHavingFollowPunctMark(PuncationMark.comma);
	}

	public boolean isFollowedBySentenceBreak() {
		return isHavingFollowPunctMark(PuncationMark.sentence);
	}

	public boolean isFollowedByParagraphBreak() {
		if (isHavingFollowPunctMark(PuncationMark.paragraph)) {
			return true;
		}
		// Also reads the cache directly, because a custom map stops getFollowPunctationMarks from
		// seeing paragraph marks cached earlier.
		Map<TranscriptionUnitBase, List<PuncationMark>> previousMarks = trunk2LastSentenceEndPos
				.get(getCurrentUnitFromTrunk());
		if (previousMarks != null) {
			List<PuncationMark> marks = previousMarks.get(currentUnit);
			if (marks != null && marks.contains(PuncationMark.paragraph)) {
				return true;
			}
		}
		return false;
	}

	public boolean isFollowBySentenceOrAboveBreak() {
		List<PuncationMark> marks = getFollowPunctationMarks();
		if (marks == null) {
			return false;
		}
		for (Iterator iterator = marks.iterator(); iterator.hasNext();) {
			PuncationMark mark = (PuncationMark) iterator.next();
			switch (mark) {
			case paragraph:
			case sentence:
				return true;
			}

		}
		return false;
	}

	public boolean isMarked4TitleLine() {
		List<PuncationMark> marks = getFollowPunctationMarks();
		if (marks == null) {
			return false;
		}
		return marks.contains(PuncationMark.titleLine);
	}

	/**
	 * Compares markings with the current unit's span in recording time, that is audio time plus
	 * the trunk shift. A marking by the recording's subscriber is Normal; any other is ByGuest.
	 */
	public BookmarkType getPrefixBookmarkType() {
		if (currentUnit != null && currentUnitFromTrunk != null) {
			long unitStart = currentUnit.getOccurTimeInAudioFileInMS()
					+ currentUnitFromTrunk.getTimeShiftInRecordingInMS();
			long unitEnd = currentUnit.getEndTimeInAudioFileInMS()
					+ currentUnitFromTrunk.getTimeShiftInRecordingInMS();
			for (AudioEvent normalMarktime : markings) {
				PersonBO markedBy = normalMarktime.getPersonBO();
				if (unitStart <= normalMarktime.getPos()) {
					if (normalMarktime.getPos() <= unitEnd) {
						// Removing while iterating works only because the method returns straight
						// after.
						markings.remove(normalMarktime);
						if (markedBy != null
								&& markedBy.equals(currentUnitFromTrunk.getRecordingBO().getSubscriberBO())) {
							return BookmarkType.Normal;
						} else {
							return BookmarkType.ByGuest;
						}
					}
				} else {
					// the marking lies before this unit; attach it here unless the next unit starts even earlier
					TranscriptionUnitBase nextUnitInTime = _getNextUnPlayedUnitInTime();
					if (nextUnitInTime != null) {
						// The trunk is looked up by id because _getNextUnPlayedUnitInTime does not
						// return it.
						TranscriptionTrunk nextUnitTrunk = currentUnitFromTrunk.getRecordingBO().getTrunk(
								nextUnitInTime.getTrunkId());
						long nextUnitStart = nextUnitInTime.getOccurTimeInAudioFileInMS()
								+ nextUnitTrunk.getTimeShiftInRecordingInMS();
						if (nextUnitStart < unitStart) {
							continue;
						}
						markings.remove(normalMarktime);
						// A marking before this unit stays in the set when no next unit exists.
						if (markedBy != null
								&& markedBy.equals(currentUnitFromTrunk.getRecordingBO().getSubscriberBO())) {
							return BookmarkType.Normal;
						} else {
							return BookmarkType.ByGuest;
						}
					}

				}
			}
		}
		return BookmarkType.None;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public TranscriptionTrunk getCurrentUnitFromTrunk() {
		return currentUnitFromTrunk;
	}

	public TranscriptionTrunk getPreviousUnitFromTrunk() {
		return previousUnitFromTrunk;
	}

	public SpeakingSpeedProfile getSpeakingSpeedProfile() {
		// Throws NullPointerException before the first unit is chosen.
		return this.currentUnitFromTrunk.getSpeaker().getSpeakingSpeedProfile();
	}

	public int getSpeakerParagaphSeqNumberInWholeConversation() {
		return speakerParagaphSeqNumberInWholeConversation;
	}

	public long getWordPos() {
		return this.wordPos;
	}

	public int getWordsPerPage() {
		return WORDS_PER_PAGE;
	}

	/**
	 * Counts every unit, including punctuation words and fillers. Example: 4001 units gives
	 * ceil(2.0005) = 3 pages; no trunks gives 0.
	 */
	public int getNumberOfPages() {
		long totalWords = 0;
		for (TranscriptionTrunk trunk : trunk2Pos.keySet()) {
			totalWords = totalWords + trunk.getTranscriptionUnits().size();
		}
		return (int) Math.ceil(totalWords * 1.0 / WORDS_PER_PAGE);
	}

	public long getRecordingId() {
		return getCurrentUnitFromTrunk().getRecordingBO().getTrackingId();
	}

	/**
	 * Requires a current trunk, and uses the unit's index within that trunk.
	 */
	public String getCurrentUnitUniqueGlobalId() {
		return "pcng_record_" + getRecordingId() + "_trunk_" + getCurrentUnitFromTrunk().getTrackingId() + "_unit_"
				+ getUnitIndexInTrunk();
	}

	public String getCurrentSentenceUniqueId() {
		return "pcng_record_" + getRecordingId() + "_trunk_" + getCurrentUnitFromTrunk().getTrackingId() + "_sentence_"
				+ getCurrentSentenceIndexInTrunk();
	}

	public HashMap<TranscriptionUnitBase, PuncationMark> getCustomPuncationMarks() {
		return customPuncationMarks;
	}

	/**
	 * The first call keeps the caller's map itself, and later calls write into it. On duplicate
	 * keys the later entry wins.
	 */
	public void addCustomPuncationMarks(HashMap<TranscriptionUnitBase, PuncationMark> customPuncationMarks) {
		if (this.customPuncationMarks == null) {
			this.customPuncationMarks = customPuncationMarks;
		} else {
			this.customPuncationMarks.putAll(customPuncationMarks);
		}
	}

	public HashMap<TranscriptionTrunk, Map<TranscriptionUnitBase, List<PuncationMark>>> getTrunk2LastSentenceEndPos() {
		return trunk2LastSentenceEndPos;
	}

	/**
	 * Called after next(), this is one past the current unit's index.
	 */
	public int getTrunkCurrentPos() {
		return trunk2Pos.get(currentUnitFromTrunk);
	}

	protected PunctuationHandler getPunctuationHandler() {
		return punctuationHandler;
	}

	/**
	 * init receives this iterator, so the constructor calls it last, after the trunk maps are
	 * filled.
	 */
	public void setPunctuationHandler(PunctuationHandler punctuationHandler) {
		this.punctuationHandler = punctuationHandler;
		if (this.punctuationHandler != null) {
			this.punctuationHandler.init(this);
		}
	}

}
