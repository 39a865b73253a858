/*
 * Serializable audio file location with its finish time; the nested variant adds the speaker.
 */
package com.fenvaza.businessobjects;

import java.io.Serializable;
import java.util.Date;

public interface AudioFileLocation extends Serializable
{
	public String getAudioFileLocation();

	public Date getFinishedAt();

	public static interface AudioFileLocationAndSpeaker extends AudioFileLocation
	{
		public PersonBO getSpeaker();
	}

}
