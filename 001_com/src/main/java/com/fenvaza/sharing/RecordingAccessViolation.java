/*
 * Records one attempt by a subscriber to reach a recording, as a persisted entity that also
 * answers the OffendingRequestInfo questions. The subscriber and recording objects are transient
 * and are stored only as the numeric ids their getters derive, alongside the IP address, the
 * target URL and the time. Its answers to OffendingRequestInfo are constant: the request is always
 * recordable and never clears the offending status.
 */
package com.fenvaza.sharing;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.domain.OffendingRequestInfo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class RecordingAccessViolation extends AbstractBO implements OffendingRequestInfo {

	private static final long serialVersionUID = -1390513757036653561L;

	private SubscriberBO violator;
	private RecordingBO targetRecording;
	private Date occuredAt;
	private String violatorIPAddress;
	private String targetURL;
	
	/**
	 * Leaves every field null, the time included; only the two-argument constructor stamps it.
	 */
	public RecordingAccessViolation() {		
	}
	
	public RecordingAccessViolation(SubscriberBO violator, RecordingBO targetRecording) {
		super();
		this.violator = violator;
		this.targetRecording = targetRecording;
		// Stamped with the current time at construction; setOccuredAt can replace it.
		occuredAt = new Date();
	}

	@Transient
	public SubscriberBO getViolator() {
		return violator;
	}

	public void setViolator(SubscriberBO violator) {
		this.violator = violator;
	}
	
	/**
	 * Persisted in place of the violator object; returns 0 when no violator is set.
	 */
	public long getViolatorUserId() {
		if (violator==null) return 0;
		return violator.getTrackingId();
	}
	
	/**
	 * The id is derived from the violator; the value is ignored.
	 */
	public void setViolatorUserId(long violatorUserId) {
	}
	
	public String getViolatorIPAddress() {
		return violatorIPAddress;
	}
	
	public void setViolatorIPAddress(String violatorAddress) {
		this.violatorIPAddress = violatorAddress;
	}

	@Transient
	public RecordingBO getTargetRecording() {
		return targetRecording;
	}
	
	public void setTargetRecording(RecordingBO targetRecording) {
		this.targetRecording = targetRecording;
	}
	
	/**
	 * Persisted in place of the recording object; returns 0 when none is set, as getViolatorUserId
	 * does.
	 */
	public long getTargetRecordingId() {
		if (targetRecording==null) return 0;
		return targetRecording.getTrackingId();
	}
	
	/**
	 * The id is derived from the target recording; the value is ignored.
	 */
	public void setTargetRecordingId(long targetRecordingId) {
	}

	public Date getOccuredAt() {
		return occuredAt;
	}

	public void setOccuredAt(Date occuredAt) {
		this.occuredAt = occuredAt;
	}

	@Override
	@Transient
	public boolean isRecordableOffendingRequest() {		
		return true;
	}

	@Override
	@Transient
	public boolean isShouldClearOffendingStatus() {		
		return false;
	}

	@Column(length=500)
	public String getTargetURL() {
		return targetURL;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}	
	
}
