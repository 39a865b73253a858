/*
 * Holds one issue event as a JPA entity: the three-argument constructor records the machine type,
 * notification level and message and stamps the occurrence time. The fix time, estimated fix time
 * and reporting origin stay null until their setters are called. All state lives in private fields
 * with plain getters and setters, and anything inherited comes from AbstractBO.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.MachineNodeType;
import com.fenvaza.util.drCheckers.NotificationLevel;

import java.sql.Timestamp;

import javax.persistence.Entity;

/**
 * Persisted record of a system issue, with when it occurred, when it was (or is expected to be) fixed and where it
 * was reported from.
 */

// --------------------------------------------------------
@Entity
public class SystemIssueTracking extends AbstractBO
{ // --------------------------------------------------------

	private static final long serialVersionUID = 66196187039293889L;

	private Timestamp occurDate;

	/**
	 * Null until setFixedDate is called; no code here compares it with occurDate or
	 * estimatedFixDate, so keeping them in order is up to callers.
	 */
	private Timestamp fixedDate;

	private Timestamp estimatedFixDate;

	private MachineNodeType machineType;

	/**
	 * Neither constructor sets this, so callers must use setReportedFrom.
	 */
	private String reportedFrom;

	private NotificationLevel notificationLevel;

	private String issueMsg;

	/**
	 * Leaves fixedDate, estimatedFixDate and reportedFrom null, and stores the level and message
	 * as given without null checks.
	 */
	public SystemIssueTracking(MachineNodeType machineType, NotificationLevel notificationLevel, String issueMsg)
	{ // --------------------------------------------------------
		this.notificationLevel = notificationLevel;
		this.machineType = machineType;
		this.issueMsg = issueMsg;
		// Takes the wall-clock time at construction, in milliseconds since the epoch, so a record
		// built late carries that later time unless setOccurDate overrides it.
		this.occurDate = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * JPA needs a no-argument constructor to build an entity when loading it; this one leaves
	 * every field null, including occurDate.
	 */
	public SystemIssueTracking()
	{
	}

	/*
	 * 
	 * GETTERS AND SETTERS FOR ALL PROPERTIES
	 */
	// --------------------------------------------------------
	public Timestamp getOccurDate()
	{ // --------------------------------------------------------
		return occurDate;
	}

	// --------------------------------------------------------
	public void setOccurDate(Timestamp occurDate)
	{ // --------------------------------------------------------
		this.occurDate = occurDate;
	}

	// --------------------------------------------------------
	public Timestamp getFixedDate()
	{ // --------------------------------------------------------
		return fixedDate;
	}

	// --------------------------------------------------------
	public void setFixedDate(Timestamp fixedDate)
	{ // --------------------------------------------------------
		this.fixedDate = fixedDate;
	}

	// --------------------------------------------------------
	public NotificationLevel getNotificationLevel()
	{ // --------------------------------------------------------
		return notificationLevel;
	}

	// --------------------------------------------------------
	public void setNotificationLevel(NotificationLevel notificationLevel)
	{ // --------------------------------------------------------
		this.notificationLevel = notificationLevel;
	}

	// --------------------------------------------------------
	public MachineNodeType getMachineType()
	{ // --------------------------------------------------------
		return machineType;
	}

	// --------------------------------------------------------
	public void setMachineType(MachineNodeType machineType)
	{ // --------------------------------------------------------
		this.machineType = machineType;
	}

	// --------------------------------------------------------
	public String getIssueMsg()
	{ // --------------------------------------------------------
		return issueMsg;
	}

	// --------------------------------------------------------
	public void setIssueMsg(String issueMsg)
	{ // --------------------------------------------------------
		this.issueMsg = issueMsg;
	}

	// --------------------------------------------------------
	public String getReportedFrom()
	{ // --------------------------------------------------------
		return reportedFrom;
	}

	// --------------------------------------------------------
	public void setReportedFrom(String reportedFrom)
	{ // --------------------------------------------------------
		this.reportedFrom = reportedFrom;
	}

	// --------------------------------------------------------
	public Timestamp getEstimatedFixDate()
	{ // --------------------------------------------------------
		return estimatedFixDate;
	}

	// --------------------------------------------------------
	public void setEstimatedFixDate(Timestamp estimatedFixDate)
	{ // --------------------------------------------------------
		this.estimatedFixDate = estimatedFixDate;
	}

} // --------------------------------------------------------
