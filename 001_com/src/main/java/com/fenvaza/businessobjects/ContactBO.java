package com.fenvaza.businessobjects;

import com.fenvaza.util.StringUtil;

import java.util.Iterator;

/**
 * Represent a person who is a contact.
 */
public class ContactBO extends PersonBO
{
	private static final long serialVersionUID = 1081613260195845369L;
	/**
	 * The {@link SubscriberBO} which this {@link ContactBO} is a contact of.
	 */
	private SubscriberBO	contactOf;
	
	/**
	 * Boolean, so null is a third state distinct from false.
	 */
	private Boolean unknown;

	/**
	 * Getter method
	 * 
	 * @return the {@link SubscriberBO} which this {@link ContactBO} is a
	 *         contact of.
	 */
	public SubscriberBO getContactOf()
	{
		return contactOf;
	}

	/**
	 * Setter method.
	 * 
	 * @param contactOf
	 *            Set the {@link SubscriberBO} which this {@link ContactBO}
	 *            contact of to contactOf
	 */
	public void setContactOf( SubscriberBO contactOf )
	{
		this.contactOf = contactOf;
	}

	/**
	 * An empty first name is never unique. contactOf must be set. Every other contact of that
	 * subscriber, compared by equals, is checked.
	 */
	public boolean isFirstNameUnique()
	{
		if ( StringUtil.getInstance().isEmpty( getFirstName() ) ) return false;

		Iterator< ContactBO > it = contactOf.getContacts().iterator();
		while ( it.hasNext() )
		{
			ContactBO cbo = it.next();
			if ( ! cbo.equals( this ) && StringUtil.getInstance().equals( cbo.getFirstName(), getFirstName() ) )
				return false;
		}

		return true;
	}

	/**
	 * Follows the same rules as isFirstNameUnique, applied to the last name.
	 */
	public boolean isLastNameUnique()
	{
		if ( StringUtil.getInstance().isEmpty( getLastName() ) ) return false;

		Iterator< ContactBO > it = contactOf.getContacts().iterator();
		while ( it.hasNext() )
		{
			ContactBO cbo = it.next();
			if ( ! cbo.equals( this ) && StringUtil.getInstance().equals( cbo.getLastName(), getLastName() ) )
				return false;
		}

		return true;
	}

	/**
	 * The new method is added to this contact before its number is set, so it stays in the
	 * contact's methods after being returned.
	 */
	public ContactMethodBO createTempContactMethodBO( String phoneNumber )
	{
		ContactMethodBO callingContactMethodBO = new ContactMethodBO( this );
		addContactMethod( callingContactMethodBO );

		callingContactMethodBO.setOriginalFormat( phoneNumber );

		return callingContactMethodBO;
	}
	
	public Boolean getUnknown()
	{
		return unknown;
	}
	
	public void setUnknown( Boolean unknown )
	{
		this.unknown = unknown;
	}
}
