package com.fenvaza.userInterface.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.businessobjects.decodingresults.Units;
import com.fenvaza.userInterface.postprocessing.processors.NumberDisplayPostProcessor;

import org.junit.Test;

public class NumberRulesTest {

	@Test
	public void numberWordsParseToDigits() {
		String[][] cases = {
				{ "two hundred five", "205" },
				{ "twenty one", "21" },
				{ "one hundred twenty three", "123" },
				{ "two thousand five", "2005" },
				{ "two thousand twenty", "2020" },
				{ "one million", "1000000" },
				{ "two hundred thousand", "200000" },
				{ "one million two hundred thousand", "1200000" },
				{ "Five hundred", "500" },
				{ "Ninety nine", "99" },
				{ "three point five", "3.5" },
				{ "a hundred", "100" },
				{ "five o five", "505" },
				{ "o o seven", "007" },
				{ "seven dogs", "7" },
				{ "dogs seven", "" },
				{ "a", "" },
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], NumberLogicMan.getInstance().parseFrom(Units.trunk(c[0]).getTranscriptionUnits(), 0));
		}
	}

	@Test
	public void numbersDisplayAsAmountsYearsAndPhoneNumbers() throws Exception {
		String[][] cases = {
				{ "one million", "1,000,000" },
				{ "three thousand five hundred", "3,500" },
				{ "nineteen forty nine", "1949" },
				{ "three point five", "3.5" },
				{ "seven", "seven" },
		};
		for (String[] c : cases) {
			TranscriptionTrunk tt = Units.trunk(c[0]);
			new NumberDisplayPostProcessor().process(tt);
			assertEquals(c[0], c[1], tt.toSingleTrunkString());
		}
		TranscriptionTrunk tt = Units.trunk("five five five one two three four five six seven please");
		new NumberDisplayPostProcessor().process(tt);
		String phone = tt.getUnitAt(0).getText();
		assertTrue(phone, phone.replaceAll("[^0-9]", "").endsWith("5551234567"));
		assertEquals("please", tt.getUnitAt(1).getText());
	}
}
