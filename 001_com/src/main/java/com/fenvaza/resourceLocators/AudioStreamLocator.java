package com.fenvaza.resourceLocators;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Audio that can be (re)opened as an AudioInputStream, e.g. by ReliableAudioInputStream.
 */
public interface AudioStreamLocator {

	AudioInputStream seekCurrentAudioInputStream() throws Exception;

	/**
	 * @return where the last opened stream came from, for messages
	 */
	String getCurrentStreamLocation();

	/**
	 * Marks the location of the last opened stream as holding bad content.
	 * 
	 * @return true when a location was newly marked, so another one can be tried
	 */
	boolean handleInvalidLocation();

	AudioFormat getFormat() throws Exception;
}
