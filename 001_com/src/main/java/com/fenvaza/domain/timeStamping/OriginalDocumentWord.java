/*
 * One word of the original document, expanded into an ordered list of time-stamped words. Its
 * start and end positions in the original sentence and its order in the sentence are also
 * persisted. The sentence owns these words, and add keeps each expanded word's order id and
 * back-reference in step with the list. Helpers reset the timing, drop recognizer marker words,
 * rebuild the text, and count words. A word's end time is taken from its last expanded word.
 */
package com.fenvaza.domain.timeStamping;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.util.SupportedASRWords;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Immutable;

@Entity
public class OriginalDocumentWord extends AbstractBO
{
	private static final long serialVersionUID = -1161963568709158792L;

	private int startPosInOrigSentence;
	private int endPosInOrigSentence;
	private int orderIdInSentence;
	private TimeStampedSentence sentence;
	
	/**
	 * The list position matches each word's orderIdInOrigWord when filled through add. The mapping
	 * reloads the list sorted by that id.
	 */
	private List<TimeStampedWord> expandedWords = new ArrayList<TimeStampedWord>();

	public OriginalDocumentWord()
	{
	}

	public void add(TimeStampedWord tsw)
	{
		// The order id is taken before appending, so the ids run 0, 1, 2 in insertion order. The
		// back-reference is needed because the mapping is owned by the child side.
		tsw.setOrderIdInOrigWord(expandedWords.size());
		expandedWords.add(tsw);
		tsw.setOriginalDocumentWord(this);
	}
	
	public int getStartPosInOrigSentence()
	{
		return startPosInOrigSentence;
	}

	public void setStartPosInOrigSentence(int origStartPos)
	{
		this.startPosInOrigSentence = origStartPos;
	}

	public int getEndPosInOrigSentence()
	{
		return endPosInOrigSentence;
	}

	public void setEndPosInOrigSentence(int origEndPos)
	{
		this.endPosInOrigSentence = origEndPos;
	}

	public int getOrderIdInSentence()
	{
		return orderIdInSentence;
	}

	public void setOrderIdInSentence(int orderIdInSentence)
	{
		this.orderIdInSentence = orderIdInSentence;
	}

	@ManyToOne
		(
		cascade = { CascadeType.PERSIST, CascadeType.MERGE }
        )
	@JoinColumn
		(
		name = "sentence_id"
		)
	public TimeStampedSentence getSentence()
	{
		return sentence;
	}

	public void setSentence(TimeStampedSentence sentence)
	{
		this.sentence = sentence;
	}

	@OneToMany
		(
		mappedBy = "originalDocumentWord",
		cascade  = CascadeType.ALL,
		fetch    = FetchType.LAZY
		)
	@OrderBy("orderIdInOrigWord")
	@BatchSize(size = 50)
	@Immutable
	public List<TimeStampedWord> getExpandedWords()
	{
		return expandedWords;
	}

	public void setExpandedWords(List<TimeStampedWord> parsedlWords)
	{
		this.expandedWords = parsedlWords;
	}

	@Transient
	public TimeStampedWord[] getExpandedWord()
	{
		if(expandedWords == null) return null;
		return expandedWords.toArray(new TimeStampedWord[expandedWords.size()]);
	}

	/**
	 * Unlike add, this copies references only. It sets no order ids or back-references, and a null
	 * array gives an empty list.
	 */
	public void setExpandedWord(TimeStampedWord[] parsedlWords)
	{
		expandedWords = new ArrayList<TimeStampedWord>();
		if(parsedlWords != null)
		{
			for(TimeStampedWord tsw : parsedlWords)
			{
				expandedWords.add(tsw);
			}
		}
	}

	/**
	 * -1 is the unstamped marker that obtainEndTimeInMS and the sentence checks test for.
	 */
	public void resetWordTiming()
	{
		for(TimeStampedWord w : expandedWords)
		{
			w.setStartTimeInMS(-1);
			w.setEndTimeInMS(-1);
		}
	}

	public void suppressSphinxMarkers()
	{
		// Decrementing i after a removal re-checks the element that shifted into slot i. Without
		// it, two adjacent markers would leave the second one in place.
		for(int i = 0; i < expandedWords.size(); i++)
		{
			if(SupportedASRWords.isSphinxMarker(expandedWords.get(i).getWord()))
			{
				expandedWords.remove(i);
				i--;
			}
		}
	}

	/**
	 * Words are joined with single spaces and the trailing space is trimmed. Marker words are
	 * skipped unless requested.
	 */
	public String toSentenceString(boolean includeSphinxMarks)
	{
		StringBuilder sb = new StringBuilder();
		for(TimeStampedWord w : expandedWords)
		{
			if(!includeSphinxMarks && SupportedASRWords.isSphinxMarker(w.getWord()))
			{
				continue;
			}
			sb.append(w.getWord()).append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * Returns -1 both when there are no expanded words and when the last word is unstamped.
	 * Earlier words are not consulted.
	 */
	public long obtainEndTimeInMS()
	{
		if(expandedWords.size() == 0) return -1;
		return expandedWords.get(expandedWords.size() - 1).getEndTimeInMS();
	}

	/**
	 * Unlike getNumberOfSpeakableWords, this count includes marker words.
	 */
	@Transient
	public int getRepresentedBaseWords()
	{
		return expandedWords.size();
	}

	@Transient
	public int getNumberOfSpeakableWords()
	{
		int count = 0;
		for(TimeStampedWord w : expandedWords)
		{
			if(SupportedASRWords.isSphinxMarker(w.getWord()))
			{
				continue;
			}
			count++;
		}
		return count;
	}
}
