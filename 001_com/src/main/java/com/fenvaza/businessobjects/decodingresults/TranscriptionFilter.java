/*
 * Predicate that callers implement to decide, per transcription unit, whether it is filtered.
 */
package com.fenvaza.businessobjects.decodingresults;

public interface TranscriptionFilter {
	public boolean shouldBeFiltered(TranscriptionUnitBase tub);
}
