package com.fenvaza.businessobjects.decodingresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvaza.businessobjects.HumanTranscriptionCorrection;
import com.fenvaza.businessobjects.PersonBO;
import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.domain.timeStamping.DocumentedEvent;
import com.fenvaza.domain.timeStamping.HumanText;
import com.fenvaza.domain.timeStamping.OriginalDocumentWord;
import com.fenvaza.domain.timeStamping.TimeStampedSentence;
import com.fenvaza.domain.timeStamping.TimeStampedWord;
import com.fenvaza.util.PCNGConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class TranscriptsTest {

	/** Two speakers' trunks come out in time order, a speaker keeps the floor over short pauses. */
	@Test
	public void iteratesTrunksInTimeOrderAndGroupsSentences() throws Exception {
		RecordingBO rbo = new RecordingBO(null);
		PersonBO alice = new PersonBO(), bob = new PersonBO();
		Units.trunk(rbo, alice, "good@100-300 morning@350-600 everyone@4000-4400");
		Units.trunk(rbo, bob, "hi@1000-1200 alice@1250-1500");

		TranscriptionUnitIterator it = rbo.getIterator();
		List<String> words = new ArrayList<String>();
		List<PersonBO> speakers = new ArrayList<PersonBO>();
		while (it.hasNext()) {
			words.add(it.next().getText());
			if (it.isHasTrunkChanged()) {
				speakers.add(it.getCurrentUnitFromTrunk().getSpeaker());
			}
		}
		assertEquals(Arrays.asList("good", "morning", "hi", "alice", "everyone"), words);
		assertEquals(Arrays.asList(alice, bob, alice), speakers);
		assertEquals(3, it.getSpeakerParagaphSeqNumberInWholeConversation());

		// sentences end at the long pause after "morning" and at the end of bob's trunk
		Iterator<RepresentedUnitsFace> sentences = rbo.getSentenceIterator(0, null);
		RepresentedUnitsFace first = sentences.next();
		assertEquals("good morning", first.getText());
		assertEquals(2, first.getRepresentedBaseWords());
		assertEquals(100, first.getOccurTimeInAudioFileInMS());
		assertEquals(600, first.getEndTimeInAudioFileInMS());
		assertEquals(Arrays.asList("hi alice", "everyone"), Units.texts(sentences));
	}

	/** A human correction replaces the units of its time span and ends a sentence. */
	@Test
	public void humanCorrectionReplacesUnitsOfItsSpan() throws Exception {
		RecordingBO rbo = new RecordingBO(null);
		TranscriptionTrunk tt = Units.trunk(rbo, new PersonBO(), "good@100-300 mourning@350-600 every@700-800 one@800-900");
		((TranscriptionUnit) tt.getUnitAt(1)).setConfidence(0.4f);
		assertEquals(0.85f, tt.getAverageAccuracy(), 0.001f);

		TranscriptionUnitBase replaced = tt.getUnitAt(1);
		tt.apply(new HumanTranscriptionCorrection(tt, 100, 650, null, "Good morning"));
		assertFalse(tt.contains(replaced));
		assertNull(tt.getUnitsMatch("mourning"));
		tt.apply(new HumanTranscriptionCorrection(tt, 700, 900, null, "everyone"));
		assertEquals("Good morning everyone", tt.toSingleTrunkString());
		assertEquals(1.0f, tt.getAverageAccuracy(), 0.001f);
		assertEquals("Good morning. everyone.", Units.render(rbo.getIterator()));
	}

	/** A document's sentence is stamped word by word and split into timed corrections. */
	@Test
	public void timeStampsDocumentSentence() throws Exception {
		String orig = "Dr. Smith is here.";
		List<OriginalDocumentWord> words = new ArrayList<OriginalDocumentWord>();
		String[][] w = { { "Dr.", "doctor" }, { "Smith", "smith" }, { "is", "is" }, { "here.", "here" } };
		int pos = 0;
		for (String[] x : w) {
			OriginalDocumentWord odw = new OriginalDocumentWord();
			odw.setStartPosInOrigSentence(pos = orig.indexOf(x[0], pos));
			odw.setEndPosInOrigSentence(pos + x[0].replace(".", "").length());
			TimeStampedWord tsw = new TimeStampedWord();
			tsw.setWord(x[1]);
			odw.add(tsw);
			words.add(odw);
		}
		TimeStampedSentence tss = new TimeStampedSentence(words);
		DocumentedEvent de = new DocumentedEvent();
		de.setOriginalValue("[[ORIG_SENTENCE: " + orig + "]]:");
		tss.add(de);
		assertEquals("doctor smith is here", tss.toSentenceString(false));
		assertFalse(tss.isAtLeastPartialStamped());
		assertEquals(4, tss.getNumberOfNoTimingWords());
		assertNull(new HumanText(Arrays.asList(tss)).seekNextTimeAnchor(0, 0));

		long t = 1000;
		for (OriginalDocumentWord odw : words.subList(0, 3)) {
			odw.getExpandedWords().get(0).setStartTimeInMS(t);
			odw.getExpandedWords().get(0).setEndTimeInMS(t += 400);
		}
		assertTrue(tss.isAtLeastPartialStamped());
		assertFalse(tss.isFullyStamped());
		assertTrue(tss.toString().contains("? doctor smith is here"));
		words.get(3).getExpandedWords().get(0).setStartTimeInMS(2300);
		words.get(3).getExpandedWords().get(0).setEndTimeInMS(2700);
		assertTrue(tss.isFullyStamped());
		de.setStartTimeInMS(1000);
		assertSame(de, new HumanText(Arrays.asList(tss)).seekNextTimeAnchor(0, 1));

		TranscriptionTrunk tt = Units.trunk("doctor smith is here");
		HumanTranscriptionCorrection whole = new HumanTranscriptionCorrection(tt, 1000, 2700, words, orig);
		assertNull(whole.split(5));
		List<TranscriptionUnitBase> parts = whole.split(2);
		assertEquals("Dr. Smith", parts.get(0).getText());
		assertEquals(1000, parts.get(0).getOccurTimeInAudioFileInMS());
		assertEquals(1800, parts.get(0).getEndTimeInAudioFileInMS());
		assertEquals("is here", parts.get(1).getText());
		assertEquals(2700, parts.get(1).getEndTimeInAudioFileInMS());
	}

	/** A long correction is cut into pieces that keep their words, the last one up to the sentence's end. */
	@Test
	public void splitsLongCorrectionKeepingEveryWord() throws Exception {
		String orig = "Take 2 tablets at 8 pm daily.";
		List<OriginalDocumentWord> words = new ArrayList<OriginalDocumentWord>();
		int pos = 0;
		for (String w : orig.split(" ")) {
			OriginalDocumentWord odw = new OriginalDocumentWord();
			odw.setStartPosInOrigSentence(pos = orig.indexOf(w, pos));
			odw.setEndPosInOrigSentence(pos += w.length());
			TimeStampedWord tsw = new TimeStampedWord();
			tsw.setWord(w.toLowerCase().replace(".", ""));
			tsw.setStartTimeInMS(pos * 100);
			tsw.setEndTimeInMS(pos * 100 + 50);
			odw.add(tsw);
			words.add(odw);
		}
		DocumentedEvent de = new DocumentedEvent();
		de.setOriginalValue("[[ORIG_SENTENCE: " + orig + "]]:");
		new TimeStampedSentence(words).add(de);

		TranscriptionTrunk tt = Units.trunk("take two tablets at eight pm daily");
		List<TranscriptionUnitBase> parts = new HumanTranscriptionCorrection(tt, 400, 2950, words, orig).split(3);
		assertEquals(Arrays.asList("Take 2 tablets", "at 8 pm", "daily."), Units.texts(parts.iterator()));
		assertEquals(3, parts.get(0).getRepresentedBaseWords());
		assertEquals(1, parts.get(2).getRepresentedBaseWords());
	}

	/** Pieces whose words carry no time share the correction's own span in word order. */
	@Test
	public void splitPiecesWithoutTimesKeepTheCorrectionsSpan() throws Exception {
		List<OriginalDocumentWord> words = new ArrayList<OriginalDocumentWord>();
		for (String w : "take two tablets at eight pm".split(" ")) {
			OriginalDocumentWord odw = new OriginalDocumentWord();
			TimeStampedWord tsw = new TimeStampedWord();
			tsw.setWord(w);
			odw.add(tsw);
			words.add(odw);
		}
		new TimeStampedSentence(words);
		List<TranscriptionUnitBase> parts = new HumanTranscriptionCorrection(Units.trunk("take"), 10000, 17000, words,
				"Take 2 tablets at 8 pm.").split(4);
		assertEquals(10000, parts.get(0).getOccurTimeInAudioFileInMS());
		assertEquals(14666, parts.get(0).getEndTimeInAudioFileInMS());
		assertEquals(14666, parts.get(1).getOccurTimeInAudioFileInMS());
		assertEquals(17000, parts.get(1).getEndTimeInAudioFileInMS());
	}

	/** A unit after a filtered one is found in its trunk. */
	@Test
	public void findsUnitsAfterFilteredOnes() throws Exception {
		TranscriptionTrunk tt = Units.trunk("we <sil> met yesterday");
		assertEquals(3, tt.getIndex(tt.getUnitAt(3)));
	}

	/** A word said three times in a row is merged without giving the same span twice. */
	@Test
	public void thriceRepeatedWordIsNotGivenTwice() {
		RecordingBO rbo = new RecordingBO(null);
		Units.trunk(rbo, new PersonBO(), "yes@100-300 yes@350-500 yes@550-700 ok@800-900");
		TranscriptionUnitIterator it = rbo.getIterator();
		List<String> spans = new ArrayList<String>();
		while (it.hasNext()) {
			TranscriptionUnitBase t = it.next();
			spans.add(t.getText() + "@" + t.getOccurTimeInAudioFileInMS() + "-" + t.getEndTimeInAudioFileInMS());
		}
		assertEquals(Arrays.asList("yes@100-500", "yes@550-700", "ok@800-900"), spans);
	}

	/** New text puts the missing words among the trunk's units. */
	@Test(timeout = 10000)
	public void updateTextInsertsMissingWords() {
		TranscriptionTrunk tt = Units.trunk("take tablets daily");
		tt.updateText("take two tablets daily");
		assertEquals("take two tablets daily", tt.toSingleTrunkString());
	}

	/** A trunk's accuracy is weighed against the cut-off on the same scale as its words' confidence. */
	@Test
	public void presentableStringKeepsFairlyRecognizedSpeaker() {
		RecordingBO rbo = new RecordingBO(null);
		TranscriptionTrunk tt = Units.trunk(rbo, new PersonBO(), "good@100-300 morning@350-600");
		((TranscriptionUnit) tt.getUnitAt(0)).setConfidence(0.75f);
		((TranscriptionUnit) tt.getUnitAt(1)).setConfidence(0.75f);
		PCNGConfig.getInstance().setConfig("pcng.accuracy.way.too.low", "3");
		assertEquals(": good morning", rbo.getPresentableString());
		PCNGConfig.getInstance().deleteConfig("pcng.accuracy.way.too.low");
	}

	/** Units grouped for display: averages, first and last member, marks joined, and the trunk's clean-ups. */
	@Test
	public void groupsAndCleansUnits() throws Exception {
		TranscriptionTrunk tt = Units.trunk(new RecordingBO(null), new PersonBO(),
				"yes@100-300 yes@300-600 <sil>@600-700 [noise]@700-800 ok@900-1000");
		((TranscriptionUnit) tt.getUnitAt(0)).setConfidence(0.9f);
		((TranscriptionUnit) tt.getUnitAt(1)).setConfidence(0.6f);
		assertEquals(3, tt.getNumberOfWords());

		RepresentedUnits group = new RepresentedUnits(tt.getTranscriptionUnits().subList(0, 2)) {
			public String getText() {
				return "yes yes";
			}
		};
		assertEquals(0.75f, group.getConfidence(), 0.001f);
		assertEquals(7, group.getConfidence_1_to_10());
		assertEquals(2, group.getRepresentedBaseWords());
		assertEquals("Yes yes", group.getTextStartWithCapital());
		assertFalse(group.isEmpty());

		tt.mergeSameConsecutiveWords();
		tt.filterWords(new TranscriptionFilter() {
			public boolean shouldBeFiltered(TranscriptionUnitBase tub) {
				return tub.getText().startsWith("<");
			}
		});
		assertEquals("yes [noise] ok", tt.toSingleTrunkString());
		assertEquals(100, tt.getUnitAt(0).getOccurTimeInAudioFileInMS());
		assertEquals(600, tt.getUnitAt(0).getEndTimeInAudioFileInMS());
	}
}
