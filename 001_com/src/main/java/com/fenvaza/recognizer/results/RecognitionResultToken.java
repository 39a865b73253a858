package com.fenvaza.recognizer.results;

import java.io.Serializable;

/**
 * One token of a recognizer's n-best results, as kept with a transcription trunk.
 */
public interface RecognitionResultToken extends Serializable {
}
