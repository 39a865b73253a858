/*
 * Appends processed sentences to a file, one per line. The constructor loads two dictionary files,
 * found relative to the working directory, into a DictionaryChecker and builds a
 * BasicTextProcessor that writes to the same writer, so the processor's output and the newlines
 * that receive adds are interleaved in call order. The caller must call close to release the file.
 */
package com.fenvaza.adaptation;

import com.fenvaza.text_processing.BasicTextProcessor;
import com.fenvaza.text_processing.DictionaryChecker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class SentenceWriter {

	private Writer out;
	private BasicTextProcessor basicProcessor; 
	
	public SentenceWriter(File writeTo) throws Exception {
		this.out = new FileWriter(writeTo, true);
		// If loading the dictionaries or building the processor fails, the file writer is closed
		// before the exception is rethrown.
		try {

			DictionaryChecker dicChecker = new DictionaryChecker();  
			dicChecker.load(new File("dic/cmudict.0.7a"));
			dicChecker.load(new File("dic/openmedspel.txt"));
		
			basicProcessor = new BasicTextProcessor(out, dicChecker, false);
		} catch (Exception e) {
			out.close();
			throw e;
		}
	}
	
	public void receive(String sentence) throws Exception {
		// Null or blank input writes nothing, not even a newline.
		if (sentence == null || sentence.trim().length() == 0) return;
		
		basicProcessor.process(sentence.toCharArray(), 0, sentence.length());
		out.write("\n");
	}

	public void setPunct(boolean value) {
		basicProcessor.setPunct(value);
	}
	
	public void setCase(boolean value) {
		basicProcessor.setCase(value);
	}
	
	public void close() throws IOException {
		out.close();
	}
}
