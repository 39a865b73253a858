/*
 * Splits dictated text into lines at CR or LF, then into sentences at a period or question mark
 * followed by a space, spells each colon, comma, period and question mark out as a word, and
 * passes every sentence to the SentenceWriter given at construction. The mark maps are static, so
 * every instance and the static helpers share them. The static helpers work on single strings:
 * they strip a trailing mark or its spoken word, test whether a string is a mark, and read a
 * leading instruction such as a bracketed tag or a short phrase ending in a colon.
 */
package com.fenvaza.adaptation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormalDictationTextProcessor {
	
	/**
	 * Keys are the mark characters and values the words written in their place; cut only splits on
	 * sentenceMarks, while replaceAll and the trimming helpers use both maps.
	 */
	public static HashMap<String, String> punctuationMarks;
	public static HashMap<String, String> sentenceMarks;
	/**
	 * Together with INSTRUCTION_END_ORIG_SENTENCE this forms text of the form "[[...]]:", which
	 * getInstruction matches with its first special pattern.
	 */
	public static final String INSTRUCTION_START_ORIG_SENTENCE = "[[ORIG_SENTENCE: ";
	public static final String INSTRUCTION_END_ORIG_SENTENCE = "]]:";
	
	static {
		punctuationMarks = new HashMap<String, String>();
		sentenceMarks = new HashMap<String, String>();
		
		sentenceMarks.put(".", "period");
		sentenceMarks.put("?", "question mark");

		punctuationMarks.put(":", "colon");
		punctuationMarks.put(",", "comma");
	}
	
	/**
	 * Receives each sentence, in order, as process produces it.
	 */
	private SentenceWriter writer;
	
	public FormalDictationTextProcessor(SentenceWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * A null text throws at the trim. StringTokenizer returns no empty tokens, so blank lines
	 * between others are skipped; a line of only spaces still yields one empty sentence, which the
	 * writer ignores.
	 */
	public void process(String text) throws Exception {
		
		text = text.trim();
		
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		boolean firstLine = true;
		
		while (st.hasMoreTokens()) {
			String line;
			if (firstLine) {
				firstLine = false;
				line = st.nextToken().trim();
			} else {
				line = st.nextToken().trim();
			}

			// Starting firstIndex at -1 makes the loop run at least once, even for an empty line.
			int prevSentEnd = 0;
			int firstIndex = -1;
			
			while (firstIndex < line.length()) {
				firstIndex = cut(line, prevSentEnd);
				
				// No further mark, so the rest of the line is one sentence and the loop ends after
				// this pass.
				if (firstIndex < 0) {
					firstIndex = line.length();
				}
				
				// Example: "Hello. How are you? Fine" is cut at 6 and 19, giving "Hello period",
				// "How are you question mark" and "Fine".
				String sentence = line.substring(prevSentEnd, firstIndex).trim();
				
				// Commas and colons are spelled out before the end mark, so a mark kept inside a
				// sentence, as in "Mr J. Smith", becomes "Mr J period Smith".
				sentence = replaceAll(sentence, punctuationMarks);
				sentence = replaceAll(sentence, sentenceMarks);
				
				writer.receive(sentence);
				prevSentEnd = firstIndex;
			}
		}
	}
	
	/**
	 * Returns the index just past the earliest accepted mark, or -1. A mark at line end has no
	 * following space and is not matched. A rejected occurrence moves on to the mark's next one.
	 */
	private int cut(String line, int prevSentEnd) {
		int firstIndex = -1;
		
		for (String s : sentenceMarks.keySet()) {
			//consecutive sentence marks are not supported
			int index = line.indexOf(s + " ", prevSentEnd);
			
			//check if some patterns are not matching, then try the mark's next occurrence
			//no consecutive . or spaces
			// Example: in "Mr J. Smith" the space before "J" rejects "J. ", and in "e.g. " the
			// earlier period does, so neither ends a sentence.
			while (index > 2 && (line.charAt(index - 2) == ' ' || line.charAt(index - 2) == '.')) {
				index = line.indexOf(s + " ", index + 1);
			}
			if (index < 0) continue;
			
			// Keeps the earliest hit over both marks; the stored value is already past the mark,
			// so the next slice starts after it.
			if (firstIndex < 0 || firstIndex > index)
				firstIndex = index + s.length();
				
		}
		
		return firstIndex;
	}
	
	
	/**
	 * Only a mark followed by a space, or one at the very end, is replaced: "yes, sir." becomes
	 * "yes comma sir period", while "3.5" is left as it is.
	 */
	private String replaceAll(String sentence, Map<String, String> marks) {

		for (String s : marks.keySet()) {
			String english = marks.get(s);
			sentence = sentence.replace(s + " ", " " + english + " ");
			if (sentence.endsWith(s)) {
				sentence = sentence.substring(0, sentence.length() - 1)
						+ " " + english;
			}
		}

		return sentence;
	}
	
	
	/**
	 * The input is lowercased and the result is lowercased even when no word matches. Sentence
	 * words are tried before punctuation words; "Go home period" gives "go home".
	 */
	public static String trimPunctuationMarkWord(String s) {
		s = s.toLowerCase();

		for (String word : sentenceMarks.values()) {
			if (s.endsWith(word)) {
				return s.substring(0, s.length() - word.length()).trim();
			}
		}
		
		for (String word : punctuationMarks.values()) {
			if (s.endsWith(word)) {
				return s.substring(0, s.length() - word.length()).trim();
			}
		}
		
		return s;
	}
	
	/**
	 * Matching is done on a lowercased copy, but the slice keeps the input's case; without a match
	 * the string is returned untrimmed.
	 */
	public static String trimPunctuationMark(String s) {
		String lowerCase = s.toLowerCase();
		for (String word : sentenceMarks.keySet()) {
			if (lowerCase.endsWith(word)) {
				return s.substring(0, s.length() - word.length()).trim();
			}
		}

		for (String word : punctuationMarks.keySet()) {
			if (lowerCase.endsWith(word)) {
				return s.substring(0, s.length() - word.length()).trim();
			}
		}

		return s;
	}
	
	/**
	 * Only a whole-string match counts, so "." is a mark but ". " is not.
	 */
	public static boolean isPunctuationMark(String s) {
		
		if (sentenceMarks.containsKey(s)) return true;
		if (punctuationMarks.containsKey(s)) return true;
		
		return false;
	}
	
	/**
	 * Inside each character class the caret after "[" is literal, so the bracketed text may not
	 * contain "[", "^", "(" or "{".
	 */
	private static final ArrayList<Pattern> specialInstructionPatterns = new ArrayList<Pattern>();
	private static final ArrayList<Pattern> instructionPatterns = new ArrayList<Pattern>();
	
	static {
		specialInstructionPatterns.add(Pattern.compile("^(\\[\\[.*\\]\\]\\:).*"));
		specialInstructionPatterns.add(Pattern.compile("^(\\[[^\\[^\\(\\{]*\\]\\:).*"));
		specialInstructionPatterns.add(Pattern.compile("^(\\([^\\[^\\(\\{]*\\)\\:).*"));
		specialInstructionPatterns.add(Pattern.compile("^(\\{[^\\[^\\(\\{]*\\}\\:).*"));
		
		instructionPatterns.add(Pattern.compile("^([^\\[^\\(\\{]*\\:).*"));
		instructionPatterns.add(Pattern.compile("^(\\[[^\\[^\\(\\{]*\\]).*"));
		instructionPatterns.add(Pattern.compile("^(\\([^\\[^\\(\\{]*\\)).*"));
		instructionPatterns.add(Pattern.compile("^(\\{[^\\[^\\(\\{]*\\}).*"));
	}
	
	/**
	 * The special patterns, which end in a colon, are tried first and have no length limit. The
	 * plain ones follow and are accepted only when the match has at most five space-separated
	 * parts. Example: "Patient name: John" gives "Patient name:", while "The patient said that he
	 * had: pain" has six parts, so with no bracket at its start the method returns null.
	 */
	public static String getInstruction(String sentence) {
		//check special instructions, they can be any length
		for (Pattern p : specialInstructionPatterns) {
			Matcher m = p.matcher(sentence);
			if (m.find()) {
				String instruction = m.group(1).trim();
				return instruction;
			}
		}
		
		//check normal instructions that are not too long
		for (Pattern p : instructionPatterns) {
			Matcher m = p.matcher(sentence);
			if (m.find()) {
				String instruction = m.group(1).trim();
				if (instruction.split(" ").length < 6) {
					return instruction;
				}
			}
		}
		
		return null;
	}
}
