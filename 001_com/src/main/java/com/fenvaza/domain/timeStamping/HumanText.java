/*
 * Wraps an ordered list of sentences and finds the nearest event with a start time.
 */
package com.fenvaza.domain.timeStamping;

import java.io.Serializable;
import java.util.List;

public class HumanText implements Serializable
{
	private List<TimeStampedSentence> sentences;
	
	public HumanText(List<TimeStampedSentence> sentences)
	{
		this.sentences = sentences;
	}

	public List<TimeStampedSentence> getSentences()
	{
		return sentences;
	}

	public void setSentences(List<TimeStampedSentence> sentences)
	{
		this.sentences = sentences;
	}

	/**
	 * A range of zero or less means "to the end". For example, fromIndex 2, range 0 and 5
	 * sentences scans indexes 2 to 4. The first anchor found is returned, or null.
	 */
	public DocumentedEvent seekNextTimeAnchor(int fromIndex, int range)
	{
		if(range <= 0)
		{
			range = sentences.size() - fromIndex;
		}
		for(int index = fromIndex; index < (fromIndex + range) && index < sentences.size(); index++)
		{
			TimeStampedSentence tss = sentences.get(index);
			DocumentedEvent anchor = tss.findTimeAnchor();
			if(anchor != null)
			{
				return anchor;
			}
		}
		return null;
	}
}
