/*
 * Turns spoken punctuation words such as "period" or "comma" into marks. Starting after a given
 * unit, it scans forward in the same trunk and collects one mark for each consecutive punctuation
 * word. A "new" that begins a phrase such as "new paragraph" is skipped. init must supply the
 * iterator before either lookup method is called.
 */
package com.fenvaza.userInterface.postprocessing.punctuation;

import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitIterator;
import com.fenvaza.userInterface.postprocessing.processors.PunctuationHandler;
import com.fenvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DictatedPuncutationHandler implements PunctuationHandler {
	private TranscriptionUnitIterator iterator;
	/**
	 * Keys are lowercase words. For some marks, both the singular and the plural word map to the
	 * same mark.
	 */
	private HashMap<String, PuncationMark> words2Mark = new HashMap<String, PuncationMark>();

	public DictatedPuncutationHandler() {
		words2Mark.put("period",    PuncationMark.sentence);
		words2Mark.put("periods",   PuncationMark.sentence);
		words2Mark.put("comma",     PuncationMark.comma);
		words2Mark.put("paragraph", PuncationMark.paragraph);
		words2Mark.put("paragraphs",PuncationMark.paragraph);
		words2Mark.put("colon",     PuncationMark.colon);
	}

	@Override
	public void init(TranscriptionUnitIterator iterator) {
		this.iterator = iterator;
	}


	/**
	 * Trims the text and drops one trailing character if it equals the value of any mapped mark.
	 * This lets a word that already carries punctuation still match its key. Empty text is
	 * returned unchanged.
	 */
	private String removeExistingPunc(String s) {
		s = s.trim();
		if(!StringUtil.getInstance().isEmpty(s)) {
			String s1 = s.substring(s.length()-1);

			for(PuncationMark mark:words2Mark.values()) {
				if(mark.getValue().equals(s1)) {
					return s.substring(0, s.length()-1).trim();
				}
			}
		}
		
		return s;
	}
	
	@Override
	public List<PuncationMark> getFollowPunctationMarks(TranscriptionUnitBase currentUnit) {
		ArrayList<PuncationMark> marks = new ArrayList<PuncationMark>();

		PuncationMark mark = null; 
		String s = this.removeExistingPunc(currentUnit.getText().toLowerCase());

		// Walks forward until the trunk ends or a non-punctuation word appears. For example, "said
		// comma new paragraph" called on "said" yields comma, then paragraph.
		for(TranscriptionUnitBase nextUnitFromSameTrunk = iterator.fetchFromSameTrunk(currentUnit, 1);nextUnitFromSameTrunk!=null;nextUnitFromSameTrunk = iterator.fetchFromSameTrunk(nextUnitFromSameTrunk, 1)) {
			String s1 = this.removeExistingPunc(nextUnitFromSameTrunk.getText().toLowerCase());

			// "new" before a mark word, as in "new paragraph", belongs to the mark.
			if ("new".equals(s1) && isPunctationMarkWord(nextUnitFromSameTrunk)) continue;
			mark = words2Mark.get(s1); 

			if (mark == null) break; 
			else marks.add(mark);
		}
		// Callers always get at least one entry. The none mark stands for no dictated mark.
		if (marks.size()==0) marks.add(PuncationMark.none);
		
		return marks;
	}

	@Override
	public boolean isPunctationMarkWord(TranscriptionUnitBase currentUnit) {
		// A unit counts as a mark word if its own text is mapped. It also counts if its text is
		// "new" and the next unit in the same trunk is a mapped word.
		String s = removeExistingPunc(currentUnit.getText().toLowerCase());
		if (words2Mark.get(s) != null) {
			return true;
		} else if ("new".equals(s)) {
			PuncationMark mark = null; 
			TranscriptionUnitBase nextUnitFromSameTrunk = iterator.fetchFromSameTrunk(currentUnit, 1);
			if (nextUnitFromSameTrunk != null) {
				String s1 = removeExistingPunc(nextUnitFromSameTrunk.getText().toLowerCase());

				if ("new".equals(s)) {
					mark = words2Mark.get(s1); 
				} else  {
					mark = words2Mark.get(s1);
				}
			}
			return mark!=null;
		} else 
			return false;
	}

	/**
	 * Returns the live map, so changes made by callers affect later lookups.
	 */
	public HashMap<String, PuncationMark> getWords2Mark() {
		return words2Mark;
	}
}
