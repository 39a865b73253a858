/*
 * Audio file suffix constants; the dotted forms are built from the bare ones.
 */
package com.fenvaza.util;

public interface FileTypes {
	public static final String SUFFIX_MP3 = "mp3";
	public static final String SUFFIX_WAV = "wav";
	public static final String SUFFIX_DOT_MP3 = "." + SUFFIX_MP3;
	public static final String SUFFIX_DOT_WAV = "." + SUFFIX_WAV;

}
