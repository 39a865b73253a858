package com.fenvaza.domain.timeStamping;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * One recognizer word that a document word expands to, with its place among the expanded words
 * and its start and end time in the audio (-1 while unknown).
 */
@Entity
public class TimeStampedWord extends AbstractTimeStampResult
{
	private static final long serialVersionUID = 4518735112730862143L;

	private String word;
	private int orderIdInOrigWord;
	private OriginalDocumentWord originalDocumentWord;

	public TimeStampedWord()
	{
	}

	public String getWord()
	{
		return word;
	}

	public void setWord(String word)
	{
		this.word = word;
	}

	public int getOrderIdInOrigWord()
	{
		return orderIdInOrigWord;
	}

	public void setOrderIdInOrigWord(int orderIdInOrigWord)
	{
		this.orderIdInOrigWord = orderIdInOrigWord;
	}

	@ManyToOne
		(
		cascade = { CascadeType.PERSIST, CascadeType.MERGE }
		)
	@JoinColumn
		(
		name = "originalDocumentWord_id"
		)
	public OriginalDocumentWord getOriginalDocumentWord()
	{
		return originalDocumentWord;
	}

	public void setOriginalDocumentWord(OriginalDocumentWord originalDocumentWord)
	{
		this.originalDocumentWord = originalDocumentWord;
	}
}
