/*
 * Records one login try as a persisted entity: when it happened, the outcome, the source IP, the
 * lowercased login email, and the group and target user ids. Through OffendingRequestInfo it also
 * classifies itself. Failures and unverified-email results count as offending requests, and only a
 * success clears the offending status. The punished flag and maintenance-user type have @Transient
 * getters, so they stay in memory only for the current request's processing.
 */
package com.fenvaza.domain;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.util.MaintenancePasswdType;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class LoginAttempt extends AbstractBO implements OffendingRequestInfo
{
	private static final long serialVersionUID = 445110690784351216L;
	
	public enum LoginAttemptResult
	{
		SUCCESS,
		FAILURE,
		ACCOUNT_LOCKED_OUT,
		EMAIL_NOT_VERIFIED,
		UNKNOWN;
	}
	
	/**
	 * Set at construction, so an attempt is stamped with its creation time unless a caller
	 * overrides it.
	 */
	private Date occuredTime = new Date();
	private LoginAttemptResult result;
	private String originatingIP;
	private String loginEmail;
	private long groupId;
	private long targetUserId;
	private boolean alreadyPunished4Failure;
	private MaintenancePasswdType maintenanceUser;
	
	public LoginAttempt()
	{
		// When this boolean config flag is on (default off), each construction is logged. Field
		// initializers have already run here, so the log shows mostly empty values, e.g.
		// "email=null, groupId=0, ...".
		if(PCNGConfig.getInstance().getConfigAsBoolean("quavibex.la.creation", false))
		{
			PCNGUtil.warn("Creating this login attempt: " + this);
		}
	}

	public Date getOccuredTime()
	{
		return occuredTime;
	}

	public void setOccuredTime(Date occuredTime)
	{
		this.occuredTime = occuredTime;
	}

	public LoginAttemptResult getResult()
	{
		return result;
	}

	public void setResult(LoginAttemptResult result)
	{
		this.result = result;
	}

	public String getOriginatingIP()
	{
		return originatingIP;
	}

	public void setOriginatingIP(String originatingIP)
	{
		this.originatingIP = originatingIP;
	}
	
	public String getLoginEmail()
	{
		return loginEmail;
	}

	/**
	 * Returns the previous address and stores the new one lowercased with the default locale. A
	 * null is kept as null rather than lowercased.
	 */
	public String setLoginEmail(String loginEmail)
	{
		String old = this.loginEmail;
		this.loginEmail = loginEmail;
		if(this.loginEmail != null) this.loginEmail = this.loginEmail.toLowerCase();
		return old;
	}

	public long getGroupId()
	{
		return groupId;
	}

	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}
	
	public String toString()
	{
		return "email=" + loginEmail + ", groupId=" + groupId + ", targetUserId=" + targetUserId
				+ ", maintenanceUserType=" + maintenanceUser + ", originatingIP=" + originatingIP + ", result=" + result;
	}

	public String toStringFull()
	{
		return super.toStringFull() + " - " + this.toString();
	}

	/**
	 * FAILURE and EMAIL_NOT_VERIFIED return true. SUCCESS, ACCOUNT_LOCKED_OUT, UNKNOWN and an
	 * unset result return false.
	 */
	@Transient
	public boolean isRecordableOffendingRequest()
	{
		if(result == null) return false;
		switch(result)
		{
			case FAILURE:
			case EMAIL_NOT_VERIFIED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true only for SUCCESS. A null result gives false, because the enum's equals returns
	 * false for null.
	 */
	@Transient  
	public boolean isShouldClearOffendingStatus()
	{
		return LoginAttemptResult.SUCCESS.equals(result);
	}

	public long getTargetUserId()
	{
		return targetUserId;
	}

	public void setTargetUserId(long targetUserId)
	{
		this.targetUserId = targetUserId;
	}

	@Transient
	public boolean isAlreadyPunished4Failure()
	{
		return alreadyPunished4Failure;
	}

	public void setAlreadyPunished4Failure(boolean alreadyPunished4Failure)
	{
		this.alreadyPunished4Failure = alreadyPunished4Failure;
	}

	@Transient
	public MaintenancePasswdType getMaintenanceUser()
	{
		return maintenanceUser;
	}

	public void setMaintenanceUser(MaintenancePasswdType maintenanceUser)
	{
		this.maintenanceUser = maintenanceUser;
	}
}
