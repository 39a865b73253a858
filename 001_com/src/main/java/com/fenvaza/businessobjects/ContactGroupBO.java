/*
 * Named group of one subscriber's contacts that also serves as a label/value pair, with the
 * display name as label and the tracking id as value. Contacts are added by id and resolved
 * through the owning SubscriberBO, and contains matches members by tracking id.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.LabelValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactGroupBO extends RecordingPreferenceBO implements LabelValue
{
	private static final long	serialVersionUID	= 8449802268389122733L;
	private String				displayName;
	private SubscriberBO		groupOf;
	private List< ContactBO >	contactsInGroup		= new ArrayList< ContactBO >();

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	public SubscriberBO getGroupOf()
	{
		return groupOf;
	}

	public void setGroupOf( SubscriberBO groupOf )
	{
		this.groupOf = groupOf;
	}

	/**
	 * Returns the group's own list, so changes to it change the group.
	 */
	public List< ContactBO > getContactsinGroup()
	{
		return contactsInGroup;
	}
	
	/**
	 * Needs groupOf set first; an id with no matching contact is ignored, and a null id throws
	 * NullPointerException when unboxed.
	 */
	public void addContactInGroup( Long contact_id )
	{
		ContactBO co = getGroupOf().getContact( contact_id.longValue() );
		if ( co != null )
		{
			contactsInGroup.add( co );
		}
	}

	public void setContacts( List< ContactBO > contactsInGroup )
	{
		this.contactsInGroup = contactsInGroup;
	}

	public boolean contains( ContactBO cbo )
	{
		Iterator< ContactBO > it = contactsInGroup.iterator();
		while ( it.hasNext() )
		{
			ContactBO cbo1 = it.next();
			if ( cbo1.getTrackingId() == cbo.getTrackingId() ) return true;
		}

		return false;
	}

	@Override
	public String getLabel()
	{
		return getDisplayName();
	}

	@Override
	public String getValue()
	{
		return Long.toString( getTrackingId() );
	}
}
