/*
 * Handler for one number word. It pairs an English word with its numeric text and tests or
 * converts the transcription unit at a list position, optionally requiring the next unit to be a
 * number.
 */
package com.fenvaza.userInterface.numbers;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;

import java.util.List;

public interface NumberLogic extends ArabNumber2EnglishNumberConverter
{
	boolean matches(List<TranscriptionUnitBase> ls, int pos);
	
	boolean matches(List<TranscriptionUnitBase> ls, int pos, boolean ensureNextIsNumber);

	String convertIfMatch(List<TranscriptionUnitBase> ls, int pos);

	String getEnglish();

	String getNumber();

	boolean isBaseNumber();
}
