/*
 * A plain data holder for a white paper: its name, description, content type, author, creation
 * date, recommended level and whether a mailing about it has been sent. Apart from getLink, the
 * methods only get and set fields. getLink derives a download path from the inherited tracking id.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.faces.EmailReceipient;

import java.util.Date;

public class NexiWhitePaper extends AbstractBO
{
	private static final long		serialVersionUID				= 5297588829865789740L;
	public static final int			MIN_RECOMMENDED_LEVEL_2_SPAM	= 5;
	private String					name;
	private String					description;
	private String					contentType;
	/**
	 * Starts as an author with two empty strings rather than null, so getAuthor returns a non-null
	 * value until setAuthor is given null.
	 */
	private EmailReceipient			author							= new EmailReceipient.Impl("", "");
	private Date					created_at;
	private int						recommended_level;
	private boolean					spamSentAlready;

	public String getLink()
	{
		// Puts the inherited tracking id into a fixed PDF path; an id of "42" gives
		// "/white.paper/nexi.research.42.pdf".
		return "/white.paper/nexi.research." + getTrackingId() + ".pdf";
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Date getCreated_at()
	{
		return created_at;
	}

	public void setCreated_at(Date created_at)
	{
		this.created_at = created_at;
	}

	public int getRecommended_level()
	{
		return recommended_level;
	}

	public void setRecommended_level(int recommended_level)
	{
		this.recommended_level = recommended_level;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public EmailReceipient getAuthor()
	{
		return author;
	}

	public void setAuthor(EmailReceipient author)
	{
		this.author = author;
	}

	public boolean isSpamSentAlready()
	{
		return spamSentAlready;
	}

	public void setSpamSentAlready(boolean spamSentAlready)
	{
		this.spamSentAlready = spamSentAlready;
	}
}
