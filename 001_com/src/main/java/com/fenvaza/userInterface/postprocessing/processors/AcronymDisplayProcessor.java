/*
 * Joins runs of spelled letters, digits and number words into one uppercase acronym unit. matches
 * admits a single letter, a letter followed by a dot, digit-only text, or any text NumberLogicMan
 * knows as a number. doProcessUnits concatenates runs of two or more such units without spaces.
 */
package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.decodingresults.RepresentedUnits;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.numbers.NumberLogic;
import com.fenvaza.userInterface.numbers.NumberLogicMan;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

public class AcronymDisplayProcessor extends AbstractPostProcessor {
	@Override
	protected TranscriptionUnitBase doProcessUnits(UnitsAccumulation unitsAccumulation) {
		// A lone letter or number is left alone; returning null keeps the trunk's original unit.
		if (unitsAccumulation.getAccumulatedUnits().size() < 2) {
			return null;
		}

		final StringBuffer sb = new StringBuffer();
		for (TranscriptionUnitBase unit : unitsAccumulation.getAccumulatedUnits()) {
			String s = unit.getText();
			if (StringUtil.getInstance().isEmpty(s)) {
				PCNGUtil.warn("hmm, text is empty for a unit. This should never happen.");
				continue;
			}

			// Digit-only text is kept as is; number words are replaced by NumberLogic's digits, but
			// a single letter such as "a" or "o" stays a letter.
			if (!StringUtil.getInstance().isNumberOnly(unit.getText())) {
				NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(s);
				if (nl != null && s.length() > 1) {
					s = nl.getNumber();
				} else {
					// A two-character text here is a letter with its dot, such as "b.", so only
					// the letter is kept; units "i", "b.", "m" thus yield "IBM".
					if (s.length() == 2) {
						s = s.substring(0, 1);
					}
				}
			}

			if (!StringUtil.getInstance().isEmpty(s)) {
				sb.append(s.toUpperCase());
			}
		}
		// The text is built once, before the unit is created; the returned unit represents every
		// accumulated unit and always shows the joined string.
		return new RepresentedUnits(unitsAccumulation.getAccumulatedUnits()) {
			@Override
			public String getText() {
				return sb.toString();
			}
		};
	}

	@Override
	protected boolean matches(TranscriptionUnitBase unit) {
		if (StringUtil.getInstance().isEmpty(unit.getText())) {
			return false;
		}

		//it is some letter
		char c = unit.getText().charAt(0);
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
			if (unit.getText().length() == 1) {
				return true;
			}

			//like a. including the "." after the letter.
			if (unit.getText().length() == 2) {
				if (unit.getText().endsWith(".")) {
					return true;
				}
			}
		}

		if (StringUtil.getInstance().isNumberOnly(unit.getText())) {
			return true;
		}

		NumberLogic nl = NumberLogicMan.getInstance().getNumberLogic(unit.getText());
		if (nl != null) {
			return true;
		}

		return false;
	}
}
