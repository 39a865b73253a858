/*
 * Supplies transcription units as an iterator; fetching them may throw.
 */
package com.fenvaza.businessobjects.decodingresults;

import java.util.Iterator;

public interface TranscriptionUnitsProvider {

	public Iterator<TranscriptionUnitBase> getTranscript() throws Exception;
}
