/*
 * Holds one authorization of an AuthorizationFunction for a subscriber, bounded by a validFrom and
 * an expiresAt date, with an active flag, a free-text comment and a customData string. It
 * satisfies LifeSpan by reporting validFrom as the creation date and expiresAt as the deactivation
 * date. The two views therefore always agree, and calling one setter changes both.
 */
package com.fenvaza.businessobjects.authorization;

import com.fenvaza.util.LifeSpan;

import java.util.Date;

@SuppressWarnings("serial")
public class AuthorizationRecord implements LifeSpan{
	
	private long authorization_control_id;
	private long subscriberId;
	private AuthorizationFunction targetFunction;
	private Date validFrom;
	private Date expiresAt;
	private String customData;
	
	private boolean active;
	private String comment;
	
	public long getAuthorization_control_id() {
		return authorization_control_id;
	}
	public void setAuthorization_control_id(long authorization_control_id) {
		this.authorization_control_id = authorization_control_id;
	}
	public long getSubscriberId() {
		return subscriberId;
	}
	public void setSubscriberId(long subscriberId) {
		this.subscriberId = subscriberId;
	}
	public AuthorizationFunction getTargetFunction() {
		return targetFunction;
	}
	public void setTargetFunction(AuthorizationFunction targetFunction) {
		this.targetFunction = targetFunction;
	}
	public Date getValidFrom() {
		return validFrom;
	}
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}
	public Date getExpiresAt() {
		return expiresAt;
	}
	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}
	public String getCustomData() {
		return customData;
	}
	public void setCustomData(String customData) {
		this.customData = customData;
	}
	
	/**
	 * Not a separate field: returns validFrom, so setValidFrom also moves the LifeSpan creation
	 * date.
	 */
	public Date getCreatedAt() {
		return getValidFrom();
	}
	
	/**
	 * Returns expiresAt; the active flag is stored separately and is not derived from this date.
	 */
	public Date getDeactivatedAt() {
		return getExpiresAt();
	}
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
