/*
 * A base class for persisted results that carry a start and end time in milliseconds, with a debug
 * string showing both times.
 */
package com.fenvaza.domain.timeStamping;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.util.TimeDisplayUtil;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class AbstractTimeStampResult extends AbstractBO
{
	private static final long serialVersionUID = 3656864942975372863L;
	
	/**
	 * -1 marks a time that has not been stamped yet.
	 */
	private long startTimeInMS = -1;
	private long endTimeInMS = -1;

	public AbstractTimeStampResult()
	{
	}

	public long getEndTimeInMS()
	{
		return endTimeInMS;
	}

	public void setEndTimeInMS(long endTimeInMS)
	{
		this.endTimeInMS = endTimeInMS;
	}

	public long getStartTimeInMS()
	{
		return startTimeInMS;
	}

	public void setStartTimeInMS(long startTimeInMS)
	{
		this.startTimeInMS = startTimeInMS;
	}

	public String toString()
	{
		return this.getClass().getSimpleName() + ": [" + TimeDisplayUtil.toLengthString4Debug(getStartTimeInMS()) + 
				" - " + TimeDisplayUtil.toLengthString4Debug(getEndTimeInMS()) + "]";
	}
}
