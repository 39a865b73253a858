package com.fenvaza.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.RecordingSharingInfo;
import com.fenvaza.businessobjects.RecordingSharingInfo.SharingType;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.constants.SearchConstants;
import com.fenvaza.sharing.RecordingSearchFilterManager;
import com.fenvaza.sharing.SearchTermsModificationResult;
import com.fenvaza.util.PCNGConfig;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.junit.Test;

public class AudioAnalyzerTest {

	/** Words split on spaces and lines (one position per line), stop words dropped, stems. */
	@Test
	public void tokensStopWordsAndStems() throws Exception {
		AudioAnalyzer analyzer = new AudioAnalyzer(Locale.ENGLISH);
		assertEquals(Arrays.asList("run/1", "dog/0", "jump/1", "cat/0"),
				AudioTokenizerTest.tokens(analyzer.tokenStream("f", new StringReader("the running dogs\nand  jumping cats"))));
		assertEquals(Arrays.asList("walk/1"), AudioTokenizerTest.tokens(analyzer.reusableTokenStream("f", new StringReader("walking"))));
		assertEquals(Arrays.asList("talk/1", "home/1"), AudioTokenizerTest.tokens(analyzer.reusableTokenStream("f", new StringReader("talked\nhomes"))));

		// no stemmer for the language: the raw words, stop words kept
		assertFalse(SearchConstants.Util.isStemmerAvailable(Locale.JAPANESE));
		assertEquals(Arrays.asList("the/1", "dogs/0"),
				AudioTokenizerTest.tokens(new AudioAnalyzer(Locale.JAPANESE).tokenStream("f", new StringReader("the dogs"))));

		Analyzer fields = SearchConstants.Util.getAnalyzer(Locale.ENGLISH);
		assertEquals(Arrays.asList("run/2", "dog/1"),
				AudioTokenizerTest.tokens(fields.tokenStream(SearchConstants.FIELD_CONTENT, new StringReader("The running dogs"))));
		assertEquals(Arrays.asList("run/1", "dog/0", "cat/1"), AudioTokenizerTest.tokens(fields.tokenStream(
				SearchConstants.FIELD_CONFUSION_NETWORK, new StringReader("running dogs\ncats"))));
		assertEquals(Arrays.asList("dogs/2"), AudioTokenizerTest.tokens(SearchConstants.Util.getAnalyzer4Search(Locale.JAPANESE)
				.tokenStream(SearchConstants.FIELD_CONTENT, new StringReader("The dogs"))));
	}

	/** Two analyzers on one thread, one indexing and one parsing queries, each keep their own tokenizer. */
	@Test
	public void analyzersKeepTheirOwnTokenizers() throws Exception {
		Analyzer index = SearchConstants.Util.getAnalyzer(Locale.ENGLISH);
		Analyzer query = SearchConstants.Util.getAnalyzer(Locale.ENGLISH);
		String field = SearchConstants.FIELD_CONFUSION_NETWORK;
		AudioTokenizerTest.tokens(index.reusableTokenStream(field, new StringReader("walking")));
		AudioTokenizerTest.tokens(query.reusableTokenStream(field, new StringReader("talked")));
		assertEquals(Arrays.asList("home/1"), AudioTokenizerTest.tokens(index.reusableTokenStream(field, new StringReader("homes"))));
	}

	/** The owner's filter for lucene and SQL, its indexed property and the access it grants. */
	@Test
	public void searchFilterForAnOwner() throws Exception {
		PCNGConfig.getInstance().setConfig("index.field.userId", "userid");
		SubscriberBO owner = new SubscriberBO();
		owner.setTrackingId(42);
		SubscriberBO other = new SubscriberBO();
		other.setTrackingId(7);
		RecordingBO recording = new RecordingBO(owner);
		recording.setTrackingId(5);
		RecordingSearchFilterManager manager = RecordingSearchFilterManager.getInstance();

		SearchTermsModificationResult lucene = manager.getLuceneSearchFilter("dogs", owner);
		assertEquals(" (userid:42) ", lucene.getSearchFilter());
		assertEquals(" (phonecall.from_user_id=42) ", manager.getSQLSearchFilter(owner).getSearchFilter());
		Map<String, String> indexed = new HashMap<String, String>();
		manager.addCustomProperties(indexed, recording);
		assertEquals("42", indexed.get("userid"));

		assertNull(manager.obtainValidAccessInfo(other, recording));
		assertEquals(SharingType.Owner, ((RecordingSharingInfo) manager.obtainValidAccessInfo(owner, recording)).getSharingType());
		assertEquals(5, ((RecordingSharingInfo) manager.obtainValidAccessInfo(owner, recording)).getRecordingId());
		manager.addAccessInfo(Arrays.asList(recording), owner, lucene.getSessionData());
		assertEquals(5, ((RecordingSharingInfo) recording.getRecordingAccessInfo()).getRecordingId());
	}
}
