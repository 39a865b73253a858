/*
 * A verifiable email recipient that reports whether its address has been verified.
 */
package com.fenvaza.domain;

import com.fenvaza.businessobjects.faces.EmailReceipient;

public interface EmailAddressOwnerFace extends EmailReceipient
{
	public boolean isVerified();
}
