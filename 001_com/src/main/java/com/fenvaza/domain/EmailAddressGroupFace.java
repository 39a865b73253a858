/*
 * Marks an email-address provider that also reports whether its emails are visible to members.
 */
package com.fenvaza.domain;

public interface EmailAddressGroupFace extends EmailAddressProvider
{
	public boolean isEmailVisible2Members();
}
