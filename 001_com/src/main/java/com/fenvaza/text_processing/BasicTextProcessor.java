/*
 * Turns a span of characters into space-separated words on a Writer. process filters symbols to
 * spaces, splits on whitespace and hyphens, strips one trailing punctuation mark per word and
 * passes each word to writeWord. writeWord spells multi-letter all-caps words letter by letter,
 * expands numeric words, splits letter/digit boundaries recursively, and otherwise writes the
 * word, lowercased when makeLower is set. setPunct and setCase change the state that later process
 * calls read.
 */
package com.fenvaza.text_processing;

import com.fenvaza.text_processing.util.NumberExpander;
import com.fenvaza.util.LanguageUtil;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class BasicTextProcessor
{
	private static final Logger logger = Logger.getLogger(BasicTextProcessor.class);
	
	public final static String punct = ".,;:?!";

	private Writer output;

	private boolean splitUpperCaseWordsToLetters;

	private boolean keepPunct = false, makeLower = true;

	private DictionaryChecker dicChecker;

	public BasicTextProcessor(Writer output, DictionaryChecker dicChecker,
			boolean splitUpperCaseWordsToLetters)
	{
		this.output = output;
		this.dicChecker = dicChecker;
		this.splitUpperCaseWordsToLetters = splitUpperCaseWordsToLetters;
	}

	public BasicTextProcessor(Writer output, DictionaryChecker dicChecker)
	{
		this(output, dicChecker, true);
	}

	public static boolean isPunct(char c)
	{
		return punct.indexOf(c) >= 0;
	}

	/**
	 * Keeps listed punctuation when keepPunct is set and always keeps apostrophes. It replaces '%'
	 * and '@' with their spaced LanguageUtil mapping when convertSymbols is set, and turns the
	 * other listed symbols into spaces; e.g. "a-b" gives "a b".
	 */
	public static String filter(char[] chars, int offset, int len,
			boolean keepPunct, boolean convertSymbols)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = offset; i < offset + len; i++)
		{
			char c = chars[i];

			// This check comes first, so the marks in punct survive even though most of them also
			// appear in the symbol list below.
			if (keepPunct && isPunct(c))
			{
				buffer.append(c);
				continue;
			}
			// Let's keep apostrophs.
			if (c == '\'')
			{
				buffer.append(c);
				continue;
			}
			if (c == '%' || c == '@')
			{
				if (convertSymbols)
				{
					buffer.append(" ").append(LanguageUtil.getInstance().mapSymbal(c))
							.append(" ");
				}
				else
				{
					buffer.append(c);
				}
			}
			else if ("\\/-\":;.~»,<>[]{}()`~!#$^\uFFFD&*-=\uF0A7\uF0F3\r\u00A2_+|_”"
					.indexOf(c + "") >= 0)
			{
				buffer.append(' ');
			}
			else
			{
				buffer.append(c);
			}
		}
		// Each non-overlapping pair of spaces becomes one, so a run of four spaces becomes two;
		// the ends are then trimmed.
		return buffer.toString().replace("  ", " ").trim();
	}

	public void setPunct(boolean b)
	{
		this.keepPunct = b;
	}

	public void setCase(boolean b)
	{
		this.makeLower = b;
	}

	public void process(char[] chars)
	{
		process(chars, 0, chars.length);
	}

	public void process(char[] chars, int offset, int len)
	{
		// Marks are always kept at this stage; keepPunct only decides below whether a stripped
		// mark is written out.
		String s = filter(chars, offset, len, true, true);
		try
		{
			for (String word : s.split("(\\s|\\-)"))
			{
				if (word.length() == 0)
					continue;
				char c = word.charAt(word.length() - 1);
				// Only one trailing mark is removed: "end." writes "end", then " . " when
				// keepPunct is set, or else a single space. A word that is only a mark skips
				// writeWord.
				if (isPunct(c))
				{
					if (word.length() > 1)
					{
						writeWord(word.substring(0, word.length() - 1));
					}
					if (keepPunct && (c == '.' || c == ',' || c == ':'))
					{
						output.write(' ');
						output.write(c);
						output.write(' ');
					}
					else
					{
						output.write(' ');
					}
				}
				else
				{
					writeWord(word);
					output.write(' ');
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void writeWord(String word)
	{
		if (word.length() == 0)
			return;

		assert (word.length() != 0);
		try
		{
			if (word.charAt(0) == '\'')
				word = word.substring(1);

			// "USA" becomes "u s a ". A single capital such as "I" fails the length test and falls
			// through to the later branches.
			if (splitUpperCaseWordsToLetters && word.matches("[A-Z]+")
					&& word.length() > 1)
			{
				for (char c : word.toLowerCase().toCharArray())
				{
					output.write(c);
					output.write(' ');
				}
			}
			else
			{
				if (word.matches("[0-9\\.]+"))
				{
					StringBuffer buffer = new StringBuffer();
					NumberExpander.expandNumber(word, buffer);
					output.write(buffer.toString());
				}
				else if (word.matches("[^0-9]+[0-9]+"))
				{
					// Split number from leading letters (letters belonging to
					// previous word). then recursive.

					int pos = 0;
					char[] chars = word.toCharArray();
					// Stops at the first character at or below '9'; e.g. "abc12" splits at 3. For
					// "ab,12" it stops at ',', so "ab," is written as a plain word before "12".
					while (chars[pos] > '9' && chars[pos] != 0)
						pos++;
					// A leading mark such as ',' is split off on its own.
					if (pos == 0)
						while (chars[pos] < '0' || chars[pos] > '9')
							pos++;

					writeWord(word.substring(0, pos));

					output.write(' ');

					String num = word.substring(pos);
					if (!word.equals(num))
					{
						writeWord(num);
					}
				}
				else if (word.matches("[0-9]+[^0-9]+"))
				{
					// Split leading digits from the trailing letters, then
					// recursive.

					int pos = 0;
					char[] chars = word.toCharArray();
					// "12abc" splits at 2: "12" goes through number expansion, then "abc" is
					// written.
					while ('0' <= chars[pos] && chars[pos] <= '9')
						pos++;

					// deal with the digits
					writeWord(word.substring(0, pos));

					output.write(' ');

					// deal with the rest
					writeWord(word.substring(pos));
				}
				else if (word.matches("[0-9]+[^0-9]+[0-9]+"))
				{
					// Digits-letters-digits such as "1a2", and letters-digits-letters such as
					// "a1b" below, are only logged, and nothing is written for them.
					logger.warn("Rejecting text " + word);
				}
				else if (word.matches("[^0-9]+[0-9]+[^0-9]+"))
				{
					logger.warn("Rejecting text " + word);
				}
				else
				{
					if (makeLower)
						output.write(word.toLowerCase());
					else
						output.write(word);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, writer errors included, is printed with the word and its length. Output
			// already written for the word stays.
			System.out.println("'" + word + "' " + word.length());
			e.printStackTrace();
		}
	}

	public boolean isSplitUpperCaseWordsToLetters()
	{
		return splitUpperCaseWordsToLetters;
	}

	public void closeTag()
	{
		try
		{
			output.write('\n');
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Writer getOutput()
	{
		return output;
	}
}
