/*
 * Serializable contract giving a duration as separate hour and minute byte values.
 */
package com.fenvaza.businessobjects;

import java.io.Serializable;

public interface TimeDuration2 extends Serializable
{
	public abstract byte getDurationHours();

	public abstract byte getDurationMinutes();
}
