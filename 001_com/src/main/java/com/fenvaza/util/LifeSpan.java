package com.fenvaza.util;

import java.io.Serializable;
import java.util.Date;

/**
 * Something that is created at one time and may be deactivated at a later one.
 */
public interface LifeSpan extends Serializable {
	public Date getCreatedAt();

	public Date getDeactivatedAt();
}
