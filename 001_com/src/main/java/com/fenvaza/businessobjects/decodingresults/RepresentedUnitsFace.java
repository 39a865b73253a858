/*
 * Transcription unit made of other units, exposing those units and whether it is empty.
 */
package com.fenvaza.businessobjects.decodingresults;

import java.util.List;

public interface RepresentedUnitsFace extends TranscriptionUnitBase{

	public List<TranscriptionUnitBase> getRepresentedUnits();
	public boolean isEmpty();

}
