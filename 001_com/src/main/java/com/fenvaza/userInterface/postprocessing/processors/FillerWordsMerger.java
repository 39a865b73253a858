/*
 * Collapses each run of consecutive filler words, as judged by LanguageUtil, into one unit that
 * shows empty text and reports itself as a filler. The run's units stay represented but display
 * nothing. A run of a single filler is replaced too, since no size is checked.
 */
package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.decodingresults.RepresentedUnits;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.util.LanguageUtil;

/**
 * merges consecutive filler words into one unit with no text
 *
 */
public class FillerWordsMerger extends AbstractPostProcessor {
	@Override
	protected TranscriptionUnitBase doProcessUnits(UnitsAccumulation unitsAccumulation) {
		return new RepresentedUnits(unitsAccumulation.getAccumulatedUnits()) {

			@Override
			public String getText() {
				return "";
			}

			@Override
			public boolean isFiller() {
				return true;
			}
		};
	}

	@Override
	protected boolean matches(TranscriptionUnitBase unit) {
		return LanguageUtil.getInstance().isFillerWord(unit.getText());
	}
}
