/*
 * A persisted JPA entity that records one marketing email sent for a campaign: its subject, body,
 * the address list used and when it was sent. The property getters define the mapping, and
 * getDisplayValue is marked transient so it is not stored.
 */
package com.fenvaza.businessobjects;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class MarketingEmail extends AbstractBO
{
	private static final long	serialVersionUID	= 2559468960399055131L;
	private long				campaignId;
	private String				emailSubject;
	private String				emailContent;
	private String				emailAddrListUsed;
	/**
	 * Defaults to the moment the object is created, unless setDate replaces it.
	 */
	private Date				date				= new Date();

	public String getEmailSubject()
	{
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject)
	{
		this.emailSubject = emailSubject;
	}

	/**
	 * Limits the stored body column to 5000 characters.
	 */
	@Column(length = 5000)
	public String getEmailContent()
	{
		return emailContent;
	}

	public void setEmailContent(String emailContent)
	{
		this.emailContent = emailContent;
	}

	public String getEmailAddrListUsed()
	{
		return emailAddrListUsed;
	}

	public void setEmailAddrListUsed(String emailAddrListUsed)
	{
		this.emailAddrListUsed = emailAddrListUsed;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	@Transient
	public String getDisplayValue()
	{
		// Builds a label from Date.toString and the campaign id, such as "<date>: 17" for campaign
		// 17.
		return date + ": " + campaignId;
	}

	public long getCampaignId()
	{
		return campaignId;
	}

	public void setCampaignId(long campaignId)
	{
		this.campaignId = campaignId;
	}
}
