/*
 * A sentence of the document, with its time span inherited from the base class. It owns an ordered
 * list of original document words, each expanded into time-stamped words, plus a list of
 * associated events. addNewWord and add keep the order ids and back-references consistent. The
 * methods classify stamping as full, partial or none, build sentence text, count words, strip
 * marker words, and find a time anchor. They also pull the original sentence text out of an event
 * and walk the expanded words with a stoppable visitor. HumanText reads findTimeAnchor to locate
 * the nearest timed event.
 */
package com.fenvaza.domain.timeStamping;

import com.fenvaza.util.SupportedASRWords;
import com.fenvaza.util.Visitor_WithException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Immutable;

@Entity
public class TimeStampedSentence extends AbstractTimeStampResult
{
	private static final long serialVersionUID = -8331207934644842097L;
	
	private long trunkId;
	private int indexInDocument;
	private List<DocumentedEvent> associatedEvents = new ArrayList<DocumentedEvent>();
	private List<OriginalDocumentWord> originalDocumentWords = new ArrayList<OriginalDocumentWord>();

	public TimeStampedSentence()
	{
	}

	/**
	 * Goes through addNewWord, so each word gets its sentence link and its position as its order
	 * id.
	 */
	public TimeStampedSentence(List<OriginalDocumentWord> words)
	{
		for(OriginalDocumentWord odw : words)
		{
			addNewWord(odw);
		}
	}

	public int getIndexInDocument()
	{
		return indexInDocument;
	}

	public void setIndexInDocument(int indexInDocument)
	{
		this.indexInDocument = indexInDocument;
	}

	/**
	 * Loaded eagerly and sorted by the order id assigned in addNewWord.
	 */
	@OneToMany
		(
		mappedBy = "sentence",
		cascade  = CascadeType.ALL,
		fetch    = FetchType.EAGER
		)
	@OrderBy("orderIdInSentence")
	@BatchSize(size = 200)
	@Immutable
	public List<OriginalDocumentWord> getOriginalDocumentWords()
	{
		return originalDocumentWords;
	}

	public void setOriginalDocumentWords(List<OriginalDocumentWord> words)
	{
		this.originalDocumentWords = words;
	}

	@Transient
	public OriginalDocumentWord[] getOriginalDocumentWord()
	{
		if(originalDocumentWords == null) return null;
		return originalDocumentWords.toArray(new OriginalDocumentWord[originalDocumentWords.size()]);
	}

	/**
	 * Copies references only: it sets no sentence link or order id. A null array gives an empty
	 * list.
	 */
	public void setOriginalDocumentWord(OriginalDocumentWord[] odw)
	{
		originalDocumentWords = new ArrayList<OriginalDocumentWord>();
		if(odw != null)
		{
			for(OriginalDocumentWord o : odw)
			{
				originalDocumentWords.add(o);
			}
		}
	}

	public String toString()
	{
		// The marker after the times is "+" when fully stamped, "?" when partly stamped, and "-"
		// when no word has an end time.
		if(isFullyStamped())
		{
			return super.toString() + "+ " + this.toSentenceString(true);
		}
		else if(isAtLeastPartialStamped())
		{
			return super.toString() + "? " + this.toSentenceString(true);
		}
		else
		{
			return super.toString() + "- " + this.toSentenceString(true);
		}
	}
	
	/**
	 * Words with no expanded words are skipped. This makes an empty sentence, or one with only
	 * empty words, count as fully stamped.
	 */
	@Transient
	public boolean isFullyStamped()
	{
		for(OriginalDocumentWord odw : originalDocumentWords)
		{
			if(odw.getRepresentedBaseWords() == 0)
			{
				continue;
			}
			if(odw.obtainEndTimeInMS() < 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The test is strictly greater than zero, so an end time of exactly 0 does not count as
	 * stamped.
	 */
	@Transient
	public boolean isAtLeastPartialStamped()
	{
		for(OriginalDocumentWord odw : originalDocumentWords)
		{
			if(odw.obtainEndTimeInMS() > 0)
			{
				return true;
			}
		}
		return false;
	}

	public String toSentenceString(boolean includeSphinxMarks)
	{
		StringBuilder sb = new StringBuilder();
		for(OriginalDocumentWord w : originalDocumentWords)
		{
			// Words that are empty after marker filtering are skipped, which avoids double spaces
			// in the result.
			String s = w.toSentenceString(includeSphinxMarks).trim();
			if(s != null && s.length() > 0)
			{
				sb.append(s).append(" ");
			}
		}
		return sb.toString().trim();
	}

	public int size()
	{
		if(originalDocumentWords == null) return 0;
		return originalDocumentWords.size();
	}

	/**
	 * The order id is the list size before appending, which keeps ids equal to list positions.
	 */
	public void addNewWord(OriginalDocumentWord odw)
	{
		odw.setSentence(this);
		odw.setOrderIdInSentence(originalDocumentWords.size());
		originalDocumentWords.add(odw);
	}

	public long getTrunkId()
	{
		return trunkId;
	}

	public void setTrunkId(long trunkId)
	{
		this.trunkId = trunkId;
	}

	public void suppressSphinxMarkers()
	{
		for(int i = 0; i < originalDocumentWords.size(); i++)
		{
			originalDocumentWords.get(i).suppressSphinxMarkers();
		}
	}

	/**
	 * Decrementing i after a removal re-checks the shifted element. This is typically run after
	 * suppressSphinxMarkers has emptied words made only of markers.
	 */
	public void removeEmptyDocumentWord()
	{
		for(int i = 0; i < originalDocumentWords.size(); i++)
		{
			if(originalDocumentWords.get(i).getExpandedWords().size() == 0)
			{
				originalDocumentWords.remove(i);
				i--;
			}
		}
	}

	@Transient
	public int getNumberOfSpeakableWords()
	{
		int count = 0;
		OriginalDocumentWord w;
		for(int i = 0; i < originalDocumentWords.size(); i++)
		{
			w = originalDocumentWords.get(i);
			count += w.getNumberOfSpeakableWords();
		}
		return count;
	}

	/**
	 * Counts non-marker expanded words whose start time is negative, i.e. still unstamped.
	 */
	@Transient
	public int getNumberOfNoTimingWords()
	{
		int count = 0;
		for(OriginalDocumentWord odw : originalDocumentWords)
		{
			for(TimeStampedWord tsw : odw.getExpandedWords())
			{
				if(SupportedASRWords.isSphinxMarker(tsw.getWord()))
				{
					continue;
				}
				if(tsw.getStartTimeInMS() < 0) count++;
			}
		}
		return count;
	}

	@OneToMany
		(
		mappedBy = "associatedSentence",
		cascade  = CascadeType.ALL,
		fetch    = FetchType.LAZY
		)
	@BatchSize(size = 50)
	@Immutable
	public List<DocumentedEvent> getAssociatedEvents()
	{
		return associatedEvents;
	}

	public void setAssociatedEvents(List<DocumentedEvent> associatedEvents)
	{
		this.associatedEvents = associatedEvents;
	}

	@Transient
	public DocumentedEvent[] getAssociatedEvent()
	{
		if(associatedEvents == null) return null;
		return associatedEvents.toArray(new DocumentedEvent[associatedEvents.size()]);
	}

	public void setAssociatedEvent(DocumentedEvent[] associatedEvents)
	{
		this.associatedEvents = new ArrayList<DocumentedEvent>();
		if(associatedEvents != null)
		{
			for(DocumentedEvent de : associatedEvents)
			{
				this.associatedEvents.add(de);
			}
		}
	}

	/**
	 * Sets the event's back-reference, which the mapping needs because the event side owns the
	 * join column.
	 */
	public void add(DocumentedEvent de)
	{
		this.associatedEvents.add(de);
		de.setAssociatedSentence(this);
	}

	/**
	 * Returns the first event in list order with a start time above zero, or null. A start of 0 or
	 * -1 does not count.
	 */
	public DocumentedEvent findTimeAnchor()
	{
		for(DocumentedEvent de : associatedEvents)
		{
			if(de.getStartTimeInMS() > 0)
			{
				return de;
			}
		}
		return null;
	}
	
	public void resetWordTiming()
	{
		for(OriginalDocumentWord w : originalDocumentWords)
		{
			w.resetWordTiming();
		}
	}

	/**
	 * Counts every expanded word, markers included, unlike getNumberOfSpeakableWords.
	 */
	@Transient
	public int getNumberOfDecodeableWords()
	{
		int count = 0;
		for(OriginalDocumentWord w : originalDocumentWords)
		{
			count += w.getExpandedWords().size();
		}
		return count;
	}

	/**
	 * For example, an event value "[[ORIG_SENTENCE: Hello there]]:" yields "Hello there". Only the
	 * first matching event is used, and an event with a null value throws NullPointerException.
	 */
	public String searchOriginalText()
	{
		for(DocumentedEvent de : this.getAssociatedEvents())
		{
			if(de.getOriginalValue().startsWith("[[ORIG_SENTENCE: ") && 
					de.getOriginalValue().endsWith("]]:"))
			{
				return de.getOriginalValue().substring("[[ORIG_SENTENCE: ".length(), de.getOriginalValue().length() - "]]:".length());
			}
		}
		return null;
	}
	
	public void visitExpandedWords(Visitor_WithException<TimeStampedWord> visitor) throws Exception
	{
		for(OriginalDocumentWord odw : originalDocumentWords)
		{
			for(TimeStampedWord tsw : odw.getExpandedWords())
			{
				// Returning false from the visitor stops the whole walk, not just the current
				// word.
				if(!visitor.visit(tsw)) return;
			}
		}
	}
}
