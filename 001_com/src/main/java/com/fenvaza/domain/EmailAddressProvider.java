/*
 * Exposes the group name under which email addresses are grouped.
 */
package com.fenvaza.domain;

public interface EmailAddressProvider
{
	public String getEmailGroupName();
}
