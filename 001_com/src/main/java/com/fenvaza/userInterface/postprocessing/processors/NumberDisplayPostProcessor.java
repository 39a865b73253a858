package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.decodingresults.RepresentedUnits;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.NumberLogicMan;
import com.fenvaza.util.TelephoneNumber;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NumberDisplayPostProcessor extends AbstractPostProcessor {
	/**
	 * show 20,134 when you recognize "twenty thousand one hundred thirty four"
	 * 
	 * 
	 */
	private class NumberDisplay extends RepresentedUnits {
		private String result;

		public NumberDisplay(ArrayList<TranscriptionUnitBase> representedUnits, String result) {
			super(representedUnits);

			// do convention of 20, 134.
			try {
				Locale locale = Locale.US;
				// US grouping, e.g. "20134" gives "20,134"; a result that does not parse as a
				// number is shown as is.
				this.result = NumberFormat.getInstance(locale).format(Double.parseDouble(result));
			} catch (Exception ex) {
				this.result = result;
			}
		}

		@Override
		public String getText() {
			return result;
		}
	}

	/**
	 * show 1949 when you said "one thousand nine hundred forty nine", without the grouping ","
	 *
	 */
	private class YearDisplay extends RepresentedUnits {
		private String result;

		public YearDisplay(ArrayList<TranscriptionUnitBase> representedUnits, String result) {
			super(representedUnits);
			this.result = result;
		}

		@Override
		public String getText() {
			return result;
		}
	}

	/**
	 * show the number formatted as a telephone number
	 * 
	 * 
	 */
	private class TelephoneNumberDisplay extends RepresentedUnits {
		private String result;

		public TelephoneNumberDisplay(ArrayList<TranscriptionUnitBase> representedUnits, String result) {
			super(representedUnits);
			this.result = result;
		}

		@Override
		public String getText() {
			// Raw digits are shown when TelephoneNumber cannot read the result.
			TelephoneNumber tn = TelephoneNumber.fromStrngSafe(result);
			if (tn != null) {
				return tn.toString();
			}

			return result;
		}
	}

	@Override
	protected boolean matches(TranscriptionUnitBase unit) {
		return NumberLogicMan.getInstance().getNumberLogic(unit.getText()) != null;
	}

	@Override
	protected TranscriptionUnitBase doProcessUnits(UnitsAccumulation unitsAccumulation) {
		// A lone number word is left as it was.
		if (unitsAccumulation.getAccumulatedUnits().size() <= 1) {
			return null; // one alone is not effective
		}

		String result = NumberLogicMan.getInstance().parseFrom(unitsAccumulation.getAccumulatedUnits(),
				// this checking on telephone only make sense when spelled as
				// "five five five five five"
				// but not for "twenty one"
				0);
		// Checked before the year and plain-number cases, so any 10- or 11-character result is
		// shown as a telephone number.
		if (result.length() == 10 || result.length() == 11) {
			// it look like a telephone number
			TelephoneNumberDisplay phoneDisplay = new TelephoneNumberDisplay(unitsAccumulation.getAccumulatedUnits(), result);
			return phoneDisplay;
		}

		if (looksLikeYear(result)) {
			return new YearDisplay(unitsAccumulation.getAccumulatedUnits(), result);
		}

		return new NumberDisplay(unitsAccumulation.getAccumulatedUnits(), result);
	}

	/**
	 * Four characters that parse below 3000, e.g. "1949" yes, "3500" no; non-years are shown with
	 * grouping, e.g. "3,500".
	 */
	private boolean looksLikeYear(String s) {
		if (s.length() == 4) {
			try {
				int i = Integer.parseInt(s);
				return i < 3000;
			} catch (Exception ex) {
				return false;
			}
		}

		return false;
	}
}
