/*
 * Base for a transcription unit that stands for an ordered list of underlying units and derives
 * its values from them. Start time, ids and sentence-start come from the first unit; end time and
 * sentence-end come from the last. Confidence is the mean, and base-word counts and punctuation
 * marks are combined over all units. getText is left to subclasses.
 */
package com.fenvaza.businessobjects.decodingresults;

import com.fenvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class RepresentedUnits implements RepresentedUnitsFace {

	/**
	 * Kept in the given order. Each first- or last-element accessor assumes at least one entry and
	 * throws IndexOutOfBoundsException on an empty list.
	 */
	protected ArrayList<TranscriptionUnitBase> representedUnits ;
	public RepresentedUnits(TranscriptionUnitBase tub){
		representedUnits = new ArrayList<TranscriptionUnitBase>();
		representedUnits.add(tub);
	}
	
	public RepresentedUnits(List<TranscriptionUnitBase> representedUnits){
		// Copies into a new ArrayList, so later changes to the caller's list do not affect this
		// object; the units themselves are shared.
		this.representedUnits = new ArrayList<TranscriptionUnitBase>(representedUnits);
	}
	
	public int getConfidence_1_to_10(){
		// Truncates rather than rounds: a mean confidence of 0.75 gives 7.5, which is cast to 7.
		return (int)(getConfidence()*10);
	}
	
	public float getConfidence() {
		// Returns 0 for no units instead of dividing by zero; otherwise returns the plain average,
		// e.g. units at 0.9 and 0.6 give 0.75.
		if(representedUnits == null || representedUnits.size()==0){
			return 0;
		}
		float total = 0;
		for(TranscriptionUnitBase tub : representedUnits){
			total += tub.getConfidence();
		}
		return total / representedUnits.size();
	}

	public long getEndTimeInAudioFileInMS() {
		return representedUnits.get(representedUnits.size()-1).getEndTimeInAudioFileInMS();
	}

	public long getOccurTimeInAudioFileInMS() {
		return representedUnits.get(0).getOccurTimeInAudioFileInMS();
	}

	public long getTrunkId() {
		return representedUnits.get(0).getTrunkId();
	}

	public long getRecordingTrackingId() {
		return representedUnits.get(0).getRecordingTrackingId();
	}

	public String getTextStartWithCapital() {
		String text = getText();
		if(StringUtil.getInstance().isEmpty(text)){
			return "";
		}
		return text.substring(0,1).toUpperCase() + text.substring(1);
	}

	public List<TranscriptionUnitBase> getRepresentedUnits() {
		// Returns the internal list itself, so adding or removing through it changes what this
		// object represents.
		return representedUnits;
	}

	public boolean isFiller() {
		return false;
	}

	public boolean isSentenceEnd() {
		return representedUnits.get(representedUnits.size() - 1).isSentenceEnd();
	}

	public boolean isSentenceStart() {
		return representedUnits.get(0).isSentenceStart();
	}

	public List<PuncationMark> getPuncationMarkAfter(){
		if(representedUnits.size()==0){
			return new ArrayList<PuncationMark>();
		}
		ArrayList<PuncationMark> al = new ArrayList<PuncationMark>();
		for(TranscriptionUnitBase tub : representedUnits){
			List<PuncationMark> ll = tub.getPuncationMarkAfter();
			if(ll==null || ll.size()<=0){
				continue;
			}
			al.addAll(ll);			
		}
		return al;
	}
	
	public List<PuncationMark> getPuncationMarkBefore(){
		if(representedUnits.size()==0){
			return new ArrayList<PuncationMark>();
		}
		
		ArrayList<PuncationMark> al = new ArrayList<PuncationMark>();
		for(TranscriptionUnitBase tub : representedUnits){
			List<PuncationMark> ll = tub.getPuncationMarkBefore();
			if(ll==null || ll.size()<=0){
				continue;
			}
			al.addAll(ll);			
		}
		return al;
	}
	
	public boolean isRawMachineResult(){
		return false;
	}
	
	public boolean isEmpty(){
		if(representedUnits == null || representedUnits.size() == 0){
			return true;
		}
		for(TranscriptionUnitBase tub : representedUnits){
			// A member that is not a composite counts as content, so one raw unit makes the whole
			// non-empty. A nested composite is empty only if all of its own members are.
			if(!(tub instanceof RepresentedUnitsFace)){
				return false;
			}
			RepresentedUnitsFace ruf = (RepresentedUnitsFace)tub;
			if(!ruf.isEmpty()){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		return "Represented Text: |" + getText() + "|(" + getOccurTimeInAudioFileInMS()+"-"+ getEndTimeInAudioFileInMS() + ")";
	}

	public int getRepresentedBaseWords() {
		// Sums over the members. Three raw units counting 1 each plus a nested composite of two
		// raw units gives 5.
		int count = 0;
		for(TranscriptionUnitBase tub : representedUnits){
			count += tub.getRepresentedBaseWords();
		}
		return count;
	}
	
	public SpeakEventType getSpeakEventType(){
		return SpeakEventType.Speaking;
	}
	
	public void prepare4FinalDisplay(){
		for(TranscriptionUnitBase tub : representedUnits){
			tub.prepare4FinalDisplay();
		}
	}
	
	public List<TranscriptionUnitBase> split(int maxNumberOfWordsPerSplit){
		return null;
	}
}
