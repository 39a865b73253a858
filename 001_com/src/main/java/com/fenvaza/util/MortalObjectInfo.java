package com.fenvaza.util;

import java.io.Serializable;

/**
 * Lifecycle information: start and end time
 */
public interface MortalObjectInfo extends Serializable{

	/**
	 * Implementations must be serializable, since this interface extends Serializable.
	 */
	public long getStartTime();
	
	public long getEndTime();
}
