package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.adaptation.FormalDictationTextProcessor;
import com.fenvaza.businessobjects.decodingresults.RepresentedUnits;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.poi.POIOLE2TextExtractor;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Learns title-like lines and the line breaks around them from training documents, 
 * and forces that format on transcribed text matching such a title.
 *
 */
public class ForceFormatPostProcessor extends AbstractPostProcessor implements Serializable {
	/**
	 * Title counts across every trained file; freeze() prunes this map, and only its keys are
	 * matched. titleFormats is not pruned.
	 */
	private HashMap<String, Integer> titleCounts = new HashMap<String, Integer>();
	private HashMap<String, TitleFormat> titleFormats = new HashMap<String, TitleFormat>();
	
	/**
	 * All offsets below move in steps of this separator's length, 2.
	 */
	private String paragraphSep = "\r\n";

	public static final int TITLE_WORDS_LEN = 10;

	/**
	 * Reads an OLE2 document through POI. Counts add up over calls; a missing file is skipped, and
	 * a failure is printed, keeping what was counted before it.
	 */
	public void train(File file) {
		if (!file.exists()) {
			return;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			POIFSFileSystem pos = new POIFSFileSystem(in);
			POIOLE2TextExtractor extractor = ExtractorFactory.createExtractor(pos);
			String text = extractor.getText();

			int index = text.indexOf(paragraphSep); // each paragraph is one likely title
			int lastIndex = 0;
			while (index >= 0) {
				String paragraph = text.substring(lastIndex, index);
				StringTokenizer st = new StringTokenizer(paragraph, " ");
				// Paragraphs of fewer than 10 space-separated tokens count as title candidates,
				// e.g. "Patient History" has 2.
				if (st.countTokens() < TITLE_WORDS_LEN) {
					// it could be a title line
					String title = FormalDictationTextProcessor.trimPunctuationMark(paragraph);
					Integer count = titleCounts.get(title);
					if(count == null){
						count = 1;
					} else {
						count++;
					}
					titleCounts.put(title, count);
					
					analyseFormatsForTitle(text, lastIndex, title);
				}

				// The next paragraph starts right after the separator. Text after the last
				// separator is never taken as a paragraph.
				lastIndex = index + paragraphSep.length();
				index = text.indexOf(paragraphSep, index + paragraphSep.length());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {

			}
		}

	}

	/**
	 * Note: when we check up new line, we have to handle: xxx a new paragraph.\r\n\r\n <br>
	 * then here comes the title.
	 *
	 */
	public void analyseFormatsForTitle(String text, int index, String title) {
		// Counts the "\r\n" pairs directly before the paragraph at index and directly after the
		// title, e.g. "end.\r\n\r\nTitle" gives 2 before.
		int count = 0;
		int endIndex = index;
		while (true) {
			int startIndex = endIndex - paragraphSep.length();
			// not even enough length to handle paragraphSep
			if (startIndex < 0) {
				break;
			}

			String s = text.substring(startIndex, endIndex);
			if (!paragraphSep.equals(s)) { // seperated by something else, not a new line
				break;
			} else {
				count++;
				endIndex = startIndex;
			}
		}
		
		if(count > 0){
			TitleFormat titleFormat = titleFormats.get(title);
			if(titleFormat == null){
				titleFormat = new TitleFormat(title);
				titleFormats.put(title, titleFormat);
			}
			// Keeps the largest count seen per title, not a sum.
			titleFormat.increaseBefore(count);
		}
		
		count = 0;
		int startIndex = index + title.length();
		// title should not have punctuation marks, this is by definition. Thus we can burn away the punctuation marks 
		String charAt = text.substring(startIndex, startIndex + 1);
		while (FormalDictationTextProcessor.isPunctuationMark(charAt)) {
			startIndex++;
			charAt = text.substring(startIndex, startIndex + 1);
		}
		
		while(true){
			endIndex = startIndex + paragraphSep.length();
			// not even enough length to handle paragraphSep
			if (endIndex > text.length()) {
				break;
			}

			String s = text.substring(startIndex, endIndex);
			if (!paragraphSep.equals(s)) { // separated by something else, not a new line
				break;
			} else {
				count++;
				startIndex =  endIndex;
			}			
		}
		
		if(count > 0){
			TitleFormat titleFormat = titleFormats.get(title);
			if(titleFormat == null){
				titleFormat = new TitleFormat(title);
				titleFormats.put(title, titleFormat);
			}
			titleFormat.increaseAfter(count);
		}
	}

	/**
	 * at least 3, this word two be a title if it is matched. Otherwirs we may have a lot
	 * of titles, with high chance we don't want most of them. 
	 *
	 */
	public void freeze() {
		// Loops over a copy of the keys so removing entries does not throw
		// ConcurrentModificationException.
		for (String title : new HashSet<String>(titleCounts.keySet())) {
			int count = titleCounts.get(title);
			// Titles seen fewer than 3 times are dropped. Call this after all train() calls and
			// before processing.
			if (count < 3) {
				titleCounts.remove(title);
			}
		}
	}
	
	@Override
	protected TranscriptionUnitBase doProcessUnits(UnitsAccumulation unitsAccumulation) {
		// The whole run is compared ignoring case, and the output uses the title as trained.
		String text = unitsAccumulation.toText().toLowerCase();
		for(final String title : titleCounts.keySet()){
			if(title.toLowerCase().equals(text.toLowerCase())){
				TranscriptionUnitBase ru = new RepresentedUnits(unitsAccumulation.getAccumulatedUnits()) {
					@Override
					public String getText() {
						return title;
					}					
					
					@Override
					public String getTextStartWithCapital() {
						return title;
					}
				};
				TitleFormat titleFormat = titleFormats.get(title);
				if(titleFormat != null){
					ru = titleFormat.doProcess(ru);
				}
				return ru;
			}
		}
		return null;
	}

	@Override
	protected boolean matches(TranscriptionUnitBase unit) {
		for (String title : titleCounts.keySet()) {
			// The unit matches when its text is one of the title's words.
			if (Arrays.asList(title.toLowerCase().split(" ")).contains(unit.getText().toLowerCase())) {
				return true;
			}
		}

		return false;
	}

}
