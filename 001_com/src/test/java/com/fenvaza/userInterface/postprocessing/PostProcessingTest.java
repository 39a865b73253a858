package com.fenvaza.userInterface.postprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvaza.businessobjects.HumanTranscriptionCorrection;
import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitIterator;
import com.fenvaza.businessobjects.decodingresults.Units;
import com.fenvaza.userInterface.postprocessing.processors.ForceFormatPostProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class PostProcessingTest {

	private static String processed(String words) throws Exception {
		TranscriptionTrunk tt = Units.trunk(words);
		PostProcessorManager.getInstance().process(tt);
		return tt.toSingleTrunkString();
	}

	/** The manager's processors merge fillers, write numbers in digits and join spelled letters. */
	@Test
	public void managerRunsProcessorsOnTrunk() throws Exception {
		assertEquals("i owe 205 dollars to ABC", processed("um umm i owe two hundred five dollars to a b. c"));
		assertEquals("call 20,134 or 1949 in BBC1", processed("call twenty thousand one hundred thirty four or nineteen forty nine in b b c one"));
		assertEquals("a dog", processed("a dog"));
	}

	/** Titles learned from documents get their paragraph breaks in the transcript. */
	@Test
	public void forceFormatLearnsTitlesFromDocument() throws Exception {
		ForceFormatPostProcessor ffp = trainedThrice("Report of visit\r", "\r", "Impression:\r", "\r", "\r", "Patient is well.\r", "\r", "Plan\r");

		TranscriptionTrunk tt = Units.trunk("impression the patient is fine plan rest");
		ffp.process(tt);
		TranscriptionUnitBase title = tt.getUnitAt(0);
		assertEquals("Impression", title.getText());
		assertEquals(Arrays.asList(PuncationMark.paragraph, PuncationMark.paragraph), title.getPuncationMarkBefore());
		assertEquals(3, Collections.frequency(title.getPuncationMarkAfter(), PuncationMark.paragraph));
		TranscriptionUnitIterator it = tt.getRecordingBO().getIterator();
		it.next();
		assertTrue(it.isMarked4TitleLine());
		assertTrue(it.isFollowBySentenceOrAboveBreak());
		assertEquals("Impression the patient is fine Plan rest", tt.toSingleTrunkString());

		// a title with no mark after it in the document, over a corrected unit: its breaks and its own mark once
		tt = Units.trunk("the exam plan none");
		tt.apply(new HumanTranscriptionCorrection(tt, 300, 380, null, "plan"));
		ffp.process(tt);
		assertEquals("the exam. Plan.\nnone\n", Units.render(tt.getRecordingBO().getIterator()));
		assertEquals("the exam. Plan.\nnone\n", Units.render(tt.getRecordingBO().getIterator()));
	}

	/** A title of several words is found word by word, and a unit that is no expression is plain text. */
	@Test
	public void forceFormatFindsTitleOfSeveralWords() throws Exception {
		ForceFormatPostProcessor ffp = trainedThrice("The patient came in today for a check of the left knee.\r", "\r", "Past History\r", "\r",
				"Two operations on the right knee in the past ten years.\r");
		TranscriptionTrunk tt = Units.trunk("past history +noise+ none");
		ffp.process(tt);
		assertEquals("Past History", tt.getUnitAt(0).getText());
		assertEquals("Past History +noise+ none", tt.toSingleTrunkString());
	}

	/** A processor trained three times on an Excel document of the given rows, then frozen. */
	private static ForceFormatPostProcessor trainedThrice(String... rows) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sh = wb.createSheet("Visit");
		for (int i = 0; i < rows.length; i++) {
			sh.createRow(i).createCell(0).setCellValue(rows[i]);
		}
		File doc = File.createTempFile("dictation", ".xls");
		doc.deleteOnExit();
		FileOutputStream out = new FileOutputStream(doc);
		wb.write(out);
		out.close();

		ForceFormatPostProcessor ffp = new ForceFormatPostProcessor();
		for (int i = 0; i < 3; i++) {
			ffp.train(doc);
		}
		ffp.train(new File(doc.getPath() + ".missing"));
		ffp.freeze();
		return ffp;
	}

	/** FixedReplaceMan keeps unknown words and fixes the pronoun. */
	@Test
	public void fixedReplace() throws Exception {
		FixedReplaceMan.getInstance().init();
		assertEquals("I'm", FixedReplaceMan.getInstance().replace("i'm"));
		assertEquals("dog", FixedReplaceMan.getInstance().replace("dog"));
	}
}
