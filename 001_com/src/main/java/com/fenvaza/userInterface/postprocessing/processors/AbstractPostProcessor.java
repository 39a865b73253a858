/*
 * Groups consecutive units of a trunk into runs and replaces each run with one combined unit.
 * process walks a copy of the unit list and collects units for which matches is true. A
 * non-matching unit closes the current run, and doProcessUnits turns that run into a unit that
 * trunk.apply installs. A null result leaves the run's units as they were.
 */
package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.TranscriptionTrunkFace;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.postprocessing.TrunkPostProcessor;

import java.util.ArrayList;

/**
 * abstract transcript unit processor
 *
 */
public abstract class AbstractPostProcessor implements TrunkPostProcessor {
	/**
	 * save and accumulate the units
	 *
	 */
	public static class UnitsAccumulation {
		private ArrayList<TranscriptionUnitBase> accumulatedUnits = new ArrayList<TranscriptionUnitBase>();

		public void add(TranscriptionUnitBase newUnit) {
			accumulatedUnits.add(newUnit);
		}

		public void restart() {
			accumulatedUnits.clear();
		}

		public ArrayList<TranscriptionUnitBase> getAccumulatedUnits() {
			return accumulatedUnits;
		}

		public String toText() {
			StringBuffer sb = new StringBuffer();
			for (TranscriptionUnitBase tub : accumulatedUnits) {
				sb.append(tub.getText()).append(" ");
			}
			return sb.toString().trim();
		}
	}

	@Override
	public void process(TranscriptionTrunkFace trunk) {
		UnitsAccumulation unitsAccumulation = new UnitsAccumulation();

		// The walk uses a copy, so trunk.apply can alter the trunk's own list without disturbing
		// the iteration.
		for (TranscriptionUnitBase unit : new ArrayList<TranscriptionUnitBase>(trunk.getTranscriptionUnits())) {
			if (matches(unit)) {
				unitsAccumulation.add(unit);
			} else {
				if (unitsAccumulation.getAccumulatedUnits().size() > 0) {
					TranscriptionUnitBase processedUnit = doProcessUnits(unitsAccumulation);
					if (processedUnit != null) {
						trunk.apply(processedUnit);
					}
					// The non-matching unit itself joins no run; it only ends the current one, and
					// the buffer is cleared for the next run.
					unitsAccumulation.restart();
				}
			}
		}
		// A run that reaches the end of the trunk is processed too.
		if (unitsAccumulation.getAccumulatedUnits().size() > 0) {
			TranscriptionUnitBase processedUnit = doProcessUnits(unitsAccumulation);
			if (processedUnit != null) {
				trunk.apply(processedUnit);
			}
		}
	}

	protected abstract boolean matches(TranscriptionUnitBase unit);

	protected abstract TranscriptionUnitBase doProcessUnits(UnitsAccumulation unitsAccumulation);
}
