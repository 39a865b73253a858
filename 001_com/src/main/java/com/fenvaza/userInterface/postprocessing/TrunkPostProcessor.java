/*
 * Contract for a step that rewrites one transcription trunk in place; implementations must also be
 * serializable.
 */
package com.fenvaza.userInterface.postprocessing;

import com.fenvaza.businessobjects.TranscriptionTrunkFace;

import java.io.Serializable;

public interface TrunkPostProcessor extends Serializable {
	public void process(TranscriptionTrunkFace trunk) throws Exception;
}
