/*
 * Holds a set of lowercase dictionary words loaded from text files and answers membership checks.
 * load keeps the first token of each non-blank trimmed line, split at whitespace or a hyphen, and
 * adds to the set on each call. contains lowercases its argument and accepts every word while the
 * set is empty.
 */
package com.fenvaza.text_processing;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DictionaryChecker
{
	private HashSet<String> words = new HashSet<String>();

	public void load(File f) throws Exception
	{
		System.out.println("Loading dictionary words from " + f.getAbsolutePath());

		LineNumberReader lnr = new LineNumberReader(new FileReader(f));
		String line;
		try
		{
			while ((line = lnr.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0)
					continue;

				String[] t = line.split("(\\s|\\-)");
				words.add(t[0].toLowerCase());
			}
		}
		finally
		{
			lnr.close();
		}

		System.out.println("Now know " + words.size() + " words.");
	}

	public boolean contains(String s)
	{
		if (words.size() == 0)
		{
			System.err
					.println("hmm, DictionaryChecker is empty. Accept all words.");
			return true;
		}
		return words.contains(s.toLowerCase());
	}

	public Set<String> getWords()
	{
		return Collections.unmodifiableSet(words);
	}
}
