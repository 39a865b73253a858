package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitIterator;

import java.util.List;

/**
 * handle punctuations
 *
 */
public interface PunctuationHandler {

	/**
	 * Perform any calculations when we start to process a
	 * transcription
	 * 
	 * @param iterator
	 * 
	 */
	public void init(TranscriptionUnitIterator iterator);

	/**
	 * return all the punctuation marks as the following puncations of a unit
	 * 
	 * @param unit
	 * @return
	 * 
	 */
	public List<PuncationMark> getFollowPunctationMarks(TranscriptionUnitBase unit);

	/**
	 * is the unit a punctuation mark word
	 * 
	 * @param unit
	 * @return
	 * 
	 */
	public boolean isPunctationMarkWord(TranscriptionUnitBase unit);
}
