/*
 * Common base for the access records attached to recordings. It holds the recording id and an
 * optional sharing key, both fixed at construction, plus a settable sharing time. Subclasses
 * supply the sharing type, its explanation and whether a given guest is authorized.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.AbstractBO;
import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.RecordingSharingInfo;
import com.fenvaza.businessobjects.SubscriberBO;

import java.util.Date;

public abstract class RecordingSharingInfoBO extends AbstractBO implements RecordingSharingInfo {

	private static final long serialVersionUID = -717323994820418323L;
	
	private long recordingId;
	private String sharingKey;
	private Date sharedAt;
	
	private transient RecordingBO actualRecording;
	
	public RecordingSharingInfoBO(long recordingId, String sharingKey){
		this.recordingId = recordingId;
		this.sharingKey = sharingKey;
	}
	
	@Override
	public long getRecordingId() {
		return recordingId;
	}
	
	@Override
	public String getSharingKey() {
		return sharingKey;
	}

	public Date getSharedAt() {
		return sharedAt;
	}

	public void setSharedAt(Date sharedAt) {
		this.sharedAt = sharedAt;
	}
	
	/**
	 * Every subclass shown overrides this as public.
	 */
	protected abstract boolean isGuestAuthorized(SubscriberBO guest) throws Exception;

}
