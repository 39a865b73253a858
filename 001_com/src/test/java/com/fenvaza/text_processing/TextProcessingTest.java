package com.fenvaza.text_processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvaza.adaptation.FormalDictationTextProcessor;
import com.fenvaza.adaptation.SentenceWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

public class TextProcessingTest {

	private static String process(String text, boolean keepPunct) {
		StringWriter out = new StringWriter();
		BasicTextProcessor btp = new BasicTextProcessor(out, new DictionaryChecker());
		btp.setPunct(keepPunct);
		btp.process(text.toCharArray());
		return out.toString().replaceAll(" +", " ").trim();
	}

	/** Numbers are spelled out, all-caps words spelled by letter, punctuation dropped or kept. */
	@Test
	public void basicTextProcessorSpellsOutText() {
		assertEquals("hello world i have two hundred five apples and three point five kg the u s a is big",
				process("Hello, World! I have 205 apples and 3.5 kg. The USA is big.", false));
		assertEquals("hello , world i bought ten kg . fifty percent at home",
				process("Hello, World! I bought 10kg. 50% @home", true));
	}

	@Test
	public void numbersAreReadAloud() {
		String[][] cases = {
				{ "0", "zero" },
				{ "007", "zero zero seven" },
				{ "90", "ninety" },
				{ "115", "one hundred fifteen" },
				{ "1001", "one thousand one" },
				{ "2024", "two thousand twenty four" },
				{ "1000000", "one million" },
				{ "3000000012", "three billion twelve" },
				{ ".5", "point five" },
				{ "1.2.3", "one point two point three" },
				{ "abc12", "abc twelve" },
				{ "x,5", "x , five" },
				{ "2a3", "" },
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], process(c[0], false));
		}
	}

	/** Dictated text is cut into sentences at ". " and "? " with the marks spoken, one line each. */
	@Test
	public void formalDictationWritesSentences() throws Exception {
		File dir = Files.createTempDirectory("dictation").toFile();
		new File(dir, "dic").mkdir();
		FileWriter fw = new FileWriter(new File(dir, "dic/cmudict.0.7a"));
		fw.write("HELLO  HH AH0 L OW1\nWELL-BEING  W EH1 L B IY1 IH0 NG\n\n");
		fw.close();
		new File(dir, "dic/openmedspel.txt").createNewFile();
		File out = new File(dir, "sentences.txt");

		// SentenceWriter reads its dictionaries from the working folder, so it runs in its own JVM there.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TextProcessingTest.class.getName(), out.getPath(),
				"Patient is stable. Mr J. Smith called. He is fine, thanks? Yes\r\nPlan: rest.")
				.directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertEquals("patient is stable period\n"
				+ "mr j period smith called period\n"
				+ "he is fine comma thanks question mark\n"
				+ "yes\n"
				+ "plan colon rest period\n",
				new String(Files.readAllBytes(out.toPath())).replaceAll(" +", " ").replace(" \n", "\n"));

		DictionaryChecker dc = new DictionaryChecker();
		assertTrue(dc.contains("anything"));
		dc.load(new File(dir, "dic/cmudict.0.7a"));
		assertTrue(dc.contains("Hello"));
		assertTrue(dc.contains("well"));
		assertFalse(dc.contains("being"));
		assertEquals(2, dc.getWords().size());
	}

	@Test
	public void dictationInstructionsAndMarks() {
		assertEquals("Plan:", FormalDictationTextProcessor.getInstruction("Plan: rest."));
		assertEquals("[[ORIG_SENTENCE: a. b]]:", FormalDictationTextProcessor.getInstruction("[[ORIG_SENTENCE: a. b]]: c"));
		assertEquals(null, FormalDictationTextProcessor.getInstruction("this is a long sentence with: a colon"));
		assertEquals("Impression", FormalDictationTextProcessor.trimPunctuationMark("Impression:"));
		assertEquals("impression", FormalDictationTextProcessor.trimPunctuationMarkWord("Impression colon"));
	}

	public static void main(String[] args) throws Exception {
		SentenceWriter writer = new SentenceWriter(new File(args[0]));
		new FormalDictationTextProcessor(writer).process(args[1]);
		writer.close();
	}
}
