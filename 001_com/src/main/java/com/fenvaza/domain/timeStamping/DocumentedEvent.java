/*
 * An event tied to a sentence, holding its original text value of up to 5000 characters. The value
 * is exposed one of two ways: as raw text when it contains only safe characters, or otherwise as
 * Base64.
 */
package com.fenvaza.domain.timeStamping;

import com.fenvaza.util.Base64;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class DocumentedEvent extends AbstractTimeStampResult
{
	private static final long serialVersionUID = -8261971898945010909L;

	private String originalValue;
	private TimeStampedSentence associatedSentence;

	public DocumentedEvent()
	{
	}
	
	@ManyToOne ( 
			cascade = { CascadeType.PERSIST, CascadeType.MERGE } )
	@JoinColumn ( 
			name = "associatedSentence_id" )
	public TimeStampedSentence getAssociatedSentence()
	{
		return associatedSentence;
	}

	public void setAssociatedSentence(TimeStampedSentence associatedSentence)
	{
		this.associatedSentence = associatedSentence;
	}

	@Column(length = 5000)
	public String getOriginalValue()
	{
		return originalValue;
	}

	public void setOriginalValue(String originalValue)
	{
		this.originalValue = originalValue;
	}

	/**
	 * For safe content only: letters, digits, dots, underscores and spaces.
	 */
	@Transient
	public String getRawValue()
	{
		// For a non-null value, exactly one of this and getBase64Value returns non-null. For
		// example, "a_b 1.0" comes back here as is.
		if(isSafe(originalValue))
		{
			return originalValue;
		}
		else
		{
			return null;
		}
	}

	/**
	 * For content with any other characters, encoded as Base64.
	 */
	@Transient
	public String getBase64Value()
	{
		if(isSafe(originalValue))
		{
			return null;
		}
		else
		{
			// For example, "x-y" has a hyphen, so it is encoded here. getBytes uses the platform
			// default charset.
			return Base64.encodeBytes(originalValue.getBytes());
		}
	}

	/**
	 * The whole string must match, and an empty string counts as safe. A null value throws
	 * NullPointerException.
	 */
	private static boolean isSafe(String s)
	{
		if(s.matches("[a-zA-Z0-9\\._\\ ]*"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
