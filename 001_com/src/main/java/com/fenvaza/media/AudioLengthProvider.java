package com.fenvaza.media;

/**
 * Something that knows the length of its audio.
 */
public interface AudioLengthProvider {

	/**
	 * @return the length in milliseconds; zero or less when unknown
	 */
	long getAudioLengthInMS() throws Exception;
}
