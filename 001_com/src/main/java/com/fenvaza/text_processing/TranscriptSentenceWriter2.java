/*
 * Contract for writing one sentence, given as an iterator over a recording's transcription units,
 * to a Writer.
 */
package com.fenvaza.text_processing;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;

import java.io.Writer;
import java.util.Iterator;

public interface TranscriptSentenceWriter2
{
	void writeSentence(RecordingBO recording, Iterator<TranscriptionUnitBase> sentenceWords, Writer output) throws Exception;
}
