/*
 * Two-step contract over Arab2EnglishNode: prepare4ConvertArab2English sets up a node for a
 * number, then doConvert fills the builders.
 */
package com.fenvaza.userInterface.numbers;

import java.util.Collection;

public interface ArabNumber2EnglishNumberConverter {

	public void prepare4ConvertArab2English(long arabNumber,
			Arab2EnglishNode nodeForThisNumber);

	public void doConvert(Arab2EnglishNode nodeForThisNumber,
			StringBuilder convertedString,
			Collection<StringBuilder> valuesToPrepend);
}
