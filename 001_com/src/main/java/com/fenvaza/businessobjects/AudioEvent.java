/*
 * Serializable event with a position and a related person.
 */
package com.fenvaza.businessobjects;

import java.io.Serializable;

public interface AudioEvent extends Serializable
{
	public long getPos();

	public PersonBO getPersonBO();
}
