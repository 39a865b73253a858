package com.fenvaza.constants;

/**
 * The speech recognizer a decoding profile targets; its name starts a profile string
 * ("SPHINX4:location").
 */
public enum RecognizerEngine {
	SPHINX4
}
