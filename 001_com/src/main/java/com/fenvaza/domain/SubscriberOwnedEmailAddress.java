/*
 * An email address owned by a subscriber, persisted with a verified flag. Addresses are lowercased
 * on set, and equality and hashing go by the address alone. The subscriber link has an @Transient
 * getter, and the subscriber id and nickname are read through that link.
 */
package com.fenvaza.domain;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.util.StringUtil;

import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class SubscriberOwnedEmailAddress extends AbstractBO implements EmailAddressOwnerFace
{
	private String emailAddress;
	private boolean verified;
	private SubscriberBO subscriber;
	
	@Transient
	public SubscriberBO getSubscriber()
	{
		return subscriber;
	}

	public void setSubscriber(SubscriberBO subscriber)
	{
		this.subscriber = subscriber;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}
	
	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress.toLowerCase();
	}
	
	public boolean isVerified()
	{
		return verified;
	}
	
	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	/**
	 * Needs the subscriber to be set, as does getNickName.
	 */
	public long getSubscriberId()
	{
		return subscriber.getTrackingId();
	}

	/**
	 * Two instances with the same address are equal whatever their subscriber or id. Other types
	 * fall back to the superclass check.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof SubscriberOwnedEmailAddress)
		{
			return StringUtil.getInstance().equals(emailAddress, ((SubscriberOwnedEmailAddress)obj).emailAddress);
		}
		return super.equals(obj);
	}

	public int hashCode()
	{
		return emailAddress == null ? 0 : emailAddress.hashCode();
	}

	@Transient 
	public String getEmail()
	{
		return emailAddress;
	}
	
	@Transient
	public String getNickName()
	{
		return subscriber.getPreferredName4Display();
	}
}
