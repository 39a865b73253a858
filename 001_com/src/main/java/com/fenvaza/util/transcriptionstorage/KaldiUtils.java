package com.fenvaza.util.transcriptionstorage;

import com.fenvaza.util.SupportedASRWords;

import java.util.regex.Pattern;

/**
 * Helpers for transcripts that come from a Kaldi decoder.
 */
public class KaldiUtils {
	/**
	 * Marker tokens: &lt;unk&gt;, &lt;eps&gt;, [noise], [laughter], ++NOISE++, !SIL and the like.
	 */
	private static final Pattern MARKER = Pattern.compile("<[^<>]*>|\\[[^\\[\\]]*\\]|\\+\\+[^+]*\\+\\+|!sil");

	/**
	 * True when the word is a decoder marker (silence, noise, unknown word, sentence start or end)
	 * rather than a spoken word. Case and surrounding spaces are ignored.
	 */
	public static boolean isFiltered(String word) {
		if (word == null) {
			return false;
		}
		String s = word.trim().toLowerCase();
		return SupportedASRWords.isSphinxMarker(s) || MARKER.matcher(s).matches();
	}
}
