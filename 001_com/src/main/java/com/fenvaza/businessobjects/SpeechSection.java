/*
 * Serializable container that holds one TranscriptionTrunk together with a list of
 * TranscriptionUnit entries, the list starting empty.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpeechSection implements Serializable{

	private static final long serialVersionUID = 4539911526313263184L;

	public SpeechSection() {
	}

	private TranscriptionTrunk theTrunk;

	private List<TranscriptionUnit> transcriptionUnits = new ArrayList<TranscriptionUnit>();

}
