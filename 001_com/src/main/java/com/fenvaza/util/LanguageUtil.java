/*
 * Holds word lists and symbol names for speech-text handling, with one shared instance per
 * supported locale. getInstance picks the instance for SupportedASRWords' default locale, and
 * unknown locales fall back to EMPTY_LANGUAGE. Every instance gets the same word sets from the
 * private constructor, so locales differ only in symbol2Word and acceptAllNames. The checks
 * lowercase their input, and most also trim it, before looking it up in a set.
 */
package com.fenvaza.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class LanguageUtil {

	/**
	 * Static fields start in textual order, so this map and EMPTY_LANGUAGE already exist when the
	 * static block below runs.
	 */
	private static final HashMap<Locale, LanguageUtil> instances = new HashMap<Locale, LanguageUtil>();
	
	private static final LanguageUtil EMPTY_LANGUAGE = new LanguageUtil();
	
	static {
		EMPTY_LANGUAGE.acceptAllNames = true;
		
		LanguageUtil en = new LanguageUtil();
		en.symbol2Word.put("@", "at");
		en.symbol2Word.put("%", "percent");
		en.symbol2Word.put("\u00a9", "copyright");
		
		en.acceptAllNames = false;
		// US is the only locale here with acceptAllNames false, so it is the only one where
		// doesItLookLikeRealName actually filters.
		instances.put(Locale.US, en);

		LanguageUtil fr = new LanguageUtil();
		fr.symbol2Word.put("@", "du");
		fr.symbol2Word.put("%", "perent");
		fr.symbol2Word.put("\u00a9", "le droit d'auteur");
		
		fr.acceptAllNames = true;
		// Two keys map to the same object, so addOffensiveWord through either locale changes both.
		instances.put(Locale.FRENCH, fr);
		instances.put(Locale.FRANCE, fr);
		
		// No symbols are mapped for this locale, so mapSymbal returns null for every character.
		LanguageUtil zh = new LanguageUtil();
		zh.acceptAllNames = true;
		instances.put(Locale.CHINA, zh);
		instances.put(I18nUtils.getLocaleFromString("zh"), zh);
	}
	
	
	
	
	private HashSet<String> uselessNames = new HashSet<String>();
	private HashSet<String> wordsWithoutSignificance = new HashSet<String>();
	private HashSet<String> fillerWords = new HashSet<String>();
	private HashSet<String> breakWords = new HashSet<String>();
	private HashSet<String> offensiveWords = new HashSet<String>();
	private HashMap<String, String> symbol2Word = new HashMap<String, String>();
	
	private boolean acceptAllNames;
	
	private LanguageUtil() {
		uselessNames.add("subscriber");
		uselessNames.add("friend");
		uselessNames.add(",");
		uselessNames.add(".");
		uselessNames.add("/");
		uselessNames.add("'");
		uselessNames.add("\"");
		uselessNames.add(";");
		uselessNames.add(":");
		uselessNames.add("-");
		uselessNames.add("+");
		uselessNames.add("_");
		uselessNames.add("=");
		uselessNames.add("~");
		uselessNames.add("`");
		uselessNames.add("!");
		uselessNames.add("unidentified_callerid");
		uselessNames.add("unknown speaker");

		fillerWords.add("hmm");
		fillerWords.add("hm");
		fillerWords.add("mm");
		fillerWords.add("mhm");
		fillerWords.add("huh");
		fillerWords.add("mm");
		fillerWords.add("shh");
		fillerWords.add("ah");
		fillerWords.add("oh");
		fillerWords.add("ooh");
		fillerWords.add("oooh");
		fillerWords.add("ee");
		fillerWords.add("um");
		fillerWords.add("umm");

		breakWords.add("but");
		breakWords.add("and");
		
		// This copies the filler words as they are at this point. Later additions to fillerWords
		// are still caught by isWordWithoutSignficantMeaning, because it checks isFillerWord
		// first.
		wordsWithoutSignificance.addAll(fillerWords);
		wordsWithoutSignificance.add("for");
		wordsWithoutSignificance.add("i");
		wordsWithoutSignificance.add("it");
		wordsWithoutSignificance.add("is");
		wordsWithoutSignificance.add("the");
		wordsWithoutSignificance.add("what");
		wordsWithoutSignificance.add("why");
		wordsWithoutSignificance.add("there");
		wordsWithoutSignificance.add("that");
		wordsWithoutSignificance.add("who"); 
		wordsWithoutSignificance.add("whom"); 
		wordsWithoutSignificance.add("which"); 
		wordsWithoutSignificance.add("because"); 
		wordsWithoutSignificance.add("here");
		wordsWithoutSignificance.add("hi");
		wordsWithoutSignificance.add("hello");
		wordsWithoutSignificance.add("hmm");
		wordsWithoutSignificance.add("um");
		wordsWithoutSignificance.add("mhm");
		wordsWithoutSignificance.add("yes");
		wordsWithoutSignificance.add("no");
		wordsWithoutSignificance.add("ok");
		wordsWithoutSignificance.add("okey");
		wordsWithoutSignificance.add("of");
		wordsWithoutSignificance.add("sure");
		wordsWithoutSignificance.add("yeah");
		wordsWithoutSignificance.add("huh");
		wordsWithoutSignificance.add("mm");
		wordsWithoutSignificance.add("shh");
		wordsWithoutSignificance.add("a");
		wordsWithoutSignificance.add("an");
		wordsWithoutSignificance.add("to");
		wordsWithoutSignificance.add("on");
		wordsWithoutSignificance.add("and");
		wordsWithoutSignificance.add("have");
		wordsWithoutSignificance.add("does");
		wordsWithoutSignificance.add("has");
		wordsWithoutSignificance.add("is");
		wordsWithoutSignificance.add("not");
		wordsWithoutSignificance.add("not");
		wordsWithoutSignificance.add("her");
		wordsWithoutSignificance.add("his");
		wordsWithoutSignificance.add("be");
		wordsWithoutSignificance.add("he");
		wordsWithoutSignificance.add("she");
		wordsWithoutSignificance.add("do");
		wordsWithoutSignificance.add("did");
		wordsWithoutSignificance.add("if");
		wordsWithoutSignificance.add("you");
		wordsWithoutSignificance.add("your");
		wordsWithoutSignificance.add("");
		wordsWithoutSignificance.add("");
		wordsWithoutSignificance.add("");
		wordsWithoutSignificance.add("");

		offensiveWords.add("porn");
		offensiveWords.add("fuck");
		offensiveWords.add("rape");
		offensiveWords.add("");
		offensiveWords.add("");
		offensiveWords.add("");
		offensiveWords.add("");
	}
	
	

	/**
	 * This never returns null. A locale with no entry gets EMPTY_LANGUAGE, which accepts all names
	 * and has no symbol mapping.
	 */
	public static LanguageUtil getInstance() {
		Locale locale = SupportedASRWords.getDefaultLocale();
		LanguageUtil lu = instances.get(locale);
		
		if (lu == null) {
			lu = EMPTY_LANGUAGE;
		}

		return lu;
		
	}

	/**
	 * Special characters are removed after trimming. A name is rejected if it is then empty,
	 * digits only, or in uselessNames, compared in lower case.
	 */
	public boolean doesItLookLikeRealName(String s) {
		if (acceptAllNames) {
			return true;
		}
		
		if (StringUtil.getInstance().isEmpty(s)) {
			return false;
		}
		
		s = UrlSafeUtil.removeAllSpecialChar(s.trim());
		
		if (StringUtil.getInstance().isNumberOnly(s)) {
			return false;
		}
		
		return !StringUtil.getInstance().isEmpty(s) && !uselessNames.contains(s.toLowerCase());

	}
	
	/**
	 * s must not be null. Unlike isFillerWord, this set lookup lowercases without trimming.
	 */
	public boolean isWordWithoutSignficantMeaning(String s) {
		if (isFillerWord(s)) return true;
		
		return wordsWithoutSignificance.contains(s.toLowerCase());
	}
	
	//Filler words that plays a role to make the conversation flow nicely
	public boolean isFillerWord(String s) {
		// words starting with "+" or "<" always count as filler
		if (s.startsWith("+") || s.startsWith("<")) {
			return true;
		}
		
		return fillerWords.contains(s.toLowerCase().trim());
	}
	
	/**
	 * The lookup is exact and case-sensitive, so "but" matches but "But" does not.
	 */
	public boolean isBreakWord(String s) {
		return breakWords.contains(s);
	}
	
	public boolean isOffensiveWord(String s) {
		if (StringUtil.getInstance().isEmpty(s)) {
			return false;
		}
		
		return offensiveWords.contains(s.toLowerCase().trim());
	}
	
	/**
	 * The word is lowercased but not trimmed, while isOffensiveWord trims its input before the
	 * lookup.
	 */
	public void addOffensiveWord(String w) {
		offensiveWords.add(w.toLowerCase());
	}
	
	/**
	 * Each pass trims and then drops one trailing punctuation character, stopping at the first
	 * other character. So "ok !?" becomes "ok !", then "ok", and an empty input is returned
	 * unchanged.
	 */
	public String removeNonDictionaryableCharFromEnd(String s) {
		while (!StringUtil.getInstance().isEmpty(s)) {
			s = s.trim();

			char c = s.charAt(s.length() - 1);
			
			if ("'\".,/?;:<>[]{}`~!@#$%^&*()-=+_".indexOf(c) >= 0) {
				s = s.substring(0, s.length() - 1);
			}
			else {
				break;
			}
		}
		return s;
	}
	
	/**
	 * Characters rejected by SupportedASRWords become spaces rather than being removed, so the
	 * pieces on either side stay separate words. Only the ends are trimmed.
	 */
	public String removeNonDictionaryableCharFromString(String s) {
		StringBuffer sb = new StringBuffer();
		s = s.trim();
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!SupportedASRWords.doesItLookLikeValidChar4Dictionary(chars[i])) {
				sb.append(" ");
			}
			else {
				sb.append(chars[i]);
			}
		}
		
		return sb.toString().trim();
	}
	

	/**
	 * The char is turned into a one-character string key, and the result is null when the symbol
	 * is not mapped.
	 */
	public String mapSymbal(char symbol) {
		return symbol2Word.get(symbol + "");
	}
}
