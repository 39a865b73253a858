/*
 * Pairs a processing status value with optional progress details. The status is read and written
 * by its enum constant name, and merge fills an unknown status from another instance and combines
 * their progress details.
 */
package com.quavibex.search.domain;

import java.io.Serializable;

public class RecordingProcessingStatus implements Serializable {

	private static final long serialVersionUID = 1132295460350120540L;
	/**
	 * A single shared mutable instance; setters called on it change it for every holder.
	 */
	public static RecordingProcessingStatus UNKNOWN = new RecordingProcessingStatus();

	private RecordingProcessingStatusValue status = RecordingProcessingStatusValue.UNKNOWN;
	
	private ProcessingExtraInfo extraInfo;

	public RecordingProcessingStatus() {
	}

	public RecordingProcessingStatus(RecordingProcessingStatusValue status) {
		this.status = status;
	}
	
	public String getStatus() {
		return this.status.toString();
	}
	
	/**
	 * valueOf throws IllegalArgumentException for a name that is not a constant and
	 * NullPointerException for null.
	 */
	public void setStatus(String status) {
		this.status = RecordingProcessingStatusValue.valueOf(status); 
	}

	public ProcessingExtraInfo getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(ProcessingExtraInfo extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String toString() {
		return "Status: " + this.status + ", extraInfo: " + this.extraInfo;
	}

	/**
	 * A null argument throws. The other status is taken only when this one is null or UNKNOWN; if
	 * this has no extra info it takes the other's object by reference, otherwise the two are
	 * merged.
	 */
	public void merge(RecordingProcessingStatus stat){
		if(this.status == null || this.status.equals(RecordingProcessingStatusValue.UNKNOWN))
			this.status=stat.status;
		if(this.extraInfo==null)
			this.extraInfo=stat.extraInfo;
		else
			this.extraInfo.merge(stat.extraInfo);
	}

	
}
