package com.fenvaza.userInterface.postprocessing.punctuation;

import static org.junit.Assert.assertEquals;

import com.fenvaza.businessobjects.PersonBO;
import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.decodingresults.Units;

import org.junit.Test;

public class PunctuationRulesTest {

	private static String render(RecordingBO.DictationFormat format, String spec) {
		RecordingBO rbo = new RecordingBO(null);
		rbo.setDictationFormat(format);
		Units.trunk(rbo, new PersonBO(), spec);
		return Units.render(rbo.getIterator());
	}

	/** Pauses between words give commas, sentences and paragraphs, weighed by the sentence so far. */
	@Test
	public void timeBasedPunctuation() {
		String[][] cases = {
				{ "hello@100-500 there@550-1000 friend@1500-3500 how@4600-5000 are@5100-5300 you@5400-5600",
						"hello there, friend. how are you\n" },
				{ "short@100-500 pause@800-900", "short pause\n" },
				{ "long@100-7500 pause@7800-8000", "long, pause\n" },
				{ "quick@100-500 stop@1500-1800", "quick, stop\n" },
				{ "we@30100-30300 met@31300-31500 yesterday@31600-32000", "we, met yesterday\n" },
				{ "speech@100-26000 next@28000-28100", "speech\nnext\n" },
				{ "dose@100-300 Plan:@400-600 rest@700-900", "dose\nPlan: rest\n" },
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], render(RecordingBO.DictationFormat.none, c[0]));
		}
	}

	/** Spoken marks become punctuation and are not shown as words. */
	@Test
	public void dictatedPunctuation() {
		String[][] cases = {
				{ "hello comma world period new paragraph next line", "hello, world.\nnext line" },
				{ "note colon dose two", "note: dose two" },
				{ "i like new york", "i like new york" },
				{ "the end period", "the end." },
		};
		for (String[] c : cases) {
			RecordingBO rbo = Units.trunk(c[0]).getRecordingBO();
			rbo.setDictationFormat(RecordingBO.DictationFormat.Formal_Dictation);
			assertEquals(c[0], c[1], Units.render(rbo.getIterator()));
		}
	}
}
