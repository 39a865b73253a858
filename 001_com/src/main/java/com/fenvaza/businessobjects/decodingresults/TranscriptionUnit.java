/*
 * A single raw recognizer word tied to its transcription trunk. It adds confidence and
 * trunk-derived ids to the text and timing kept by TranscriptionUnitBaseImpl. It counts as one
 * base word and reports itself as a raw machine result, which lets composites sum it and tell it
 * apart.
 */
package com.fenvaza.businessobjects.decodingresults;

import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.businessobjects.TranscriptionTrunkFace;

import java.io.Serializable;

public class TranscriptionUnit extends TranscriptionUnitBaseImpl implements Serializable, TranscriptionUnitBase {
	
	private static final long serialVersionUID = 2239930375428081899L;
	/**
	 * Required to be non-null: equals, toString and getTrunkId dereference it without checks.
	 */
	private TranscriptionTrunkFace trunk;
	private Boolean bookmarked;
	private float confidence;
	
	public TranscriptionUnit(TranscriptionTrunkFace trunk){
		// Defaults to full confidence until setConfidence is called.
		confidence=1.0f;
		this.trunk = trunk;
	}
	
	public void setOccurTimeInAudioFileInMS(long occurTimeInAudioFileInMS) {
		super.setOccurTimeInAudioFileInMS(occurTimeInAudioFileInMS);
	}

	public void setEndTimeInAudioFileInMS(long endTimeInAudioFileInMS) {
		super.setEndTimeInAudioFileInMS(endTimeInAudioFileInMS);
	}
	
	public boolean equals(Object obj){
		if(obj instanceof TranscriptionUnit){
			TranscriptionUnit tu = (TranscriptionUnit)obj;
			// Units on equal trunks are equal when their text and both times match. Otherwise
			// equality falls back to the superclass comparison of toString output, which here
			// includes the trunk id prefix.
			if(trunk.equals(tu.trunk)){
				return this.getText().equals(tu.getText()) 
					&& this.getOccurTimeInAudioFileInMS() == tu.getOccurTimeInAudioFileInMS()
					&& this.getEndTimeInAudioFileInMS() == tu.getEndTimeInAudioFileInMS();
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return (this.getClass().getCanonicalName() + ": " + this + ".asdsaedwed").hashCode();
	}

	@Override
	public String toString() {
		return "[" + trunk.getTrackingId() + "] " + super.toString();
	}

	public long getTrunkId() {
		return trunk.getTrackingId();
	}
	
	public float getConfidence(){
		return confidence;
	}
	
	public void setConfidence(float confidence){
		this.confidence = confidence;
	}
	
	public int getConfidence_1_to_10(){
		return (int)(confidence*10);
	}

	public long getRecordingTrackingId() {
		TranscriptionTrunk myTrunk = getTrunkObjectIfAvailable();
		// The recording id can only be reached through the concrete TranscriptionTrunk; any other
		// trunk implementation yields -1.
		if(myTrunk != null){
			return myTrunk.getRecordingBO().getTrackingId();
		}else{
			return -1;
		}
	}

	public TranscriptionTrunk getTrunkObjectIfAvailable() {
		if(trunk instanceof TranscriptionTrunk){
			return (TranscriptionTrunk)trunk;
		}else{
			return null;
		}
	}

	public boolean isRawMachineResult(){
		return true;
	}

	public int getRepresentedBaseWords() {
		return 1;
	}

}
