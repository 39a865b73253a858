package com.fenvaza.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.TextFragment;
import org.junit.Test;

public class AudioTokenizerTest {

	/** Terms, each followed by its position increment. */
	static List<String> tokens(TokenStream ts) throws Exception {
		TermAttribute term = ts.addAttribute(TermAttribute.class);
		PositionIncrementAttribute pos = ts.addAttribute(PositionIncrementAttribute.class);
		List<String> ret = new ArrayList<String>();
		while (ts.incrementToken()) {
			ret.add(term.term() + "/" + pos.getPositionIncrement());
		}
		return ret;
	}

	/** Words split on spaces and lines (one position per line); the stop word sets. */
	@Test
	public void tokensAndStopWords() throws Exception {
		assertEquals(Arrays.asList("the/1", "running/0", "dogs/0", "and/1", "jumping/0", "cats/0"),
				tokens(new AudioTokenizer(new StringReader("the running dogs\nand  jumping cats"))));
		assertEquals(Arrays.asList("dogs/1", "and/1"), tokens(new AudioTokenizer(new StringReader("dogs\n and"))));
		assertTrue(StopWordsMan.getStopWordsAsSet(Locale.ENGLISH).contains("the"));
		assertTrue(Arrays.asList(StopWordsMan.getStopWords(Locale.FRENCH)).contains("le"));
	}

	/** The fragmenter breaks a confusion network text at the start tag after a scored part. */
	@Test
	public void fragmentsAtStartTags() throws Exception {
		String text = "<start>0 a dog\n<start>1 b\n<start>2 c\n<start>3 d dog\n";
		QueryScorer scorer = new QueryScorer(new TermQuery(new Term("f", "dog")), "f");
		Highlighter highlighter = new Highlighter(scorer);
		highlighter.setTextFragmenter(new AudioIndexFragmenter(scorer));
		List<String> fragments = new ArrayList<String>();
		for (TextFragment f : highlighter.getBestTextFragments(new AudioTokenizer(new StringReader(text)), text, false, 5)) {
			fragments.add(f.getScore() + " " + f);
		}
		assertEquals(Arrays.asList("1.0 <start>0 a <B>dog</B>\n<start>1 b", "1.0 \n<start>3 d <B>dog</B>\n", "0.0 \n<start>2 c"),
				fragments);
	}
}
