/*
 * Holds one recording's metadata (start time, length, audio path, owning subscriber and read
 * status) and derives its end time, display length and companion file paths from these. Most
 * companion paths come from the audio location by swapping its ".mp3" for a fixed suffix, so they
 * stay null until an audio location is set. The text, time and confidence paths can instead be set
 * explicitly. The owning subscriber's tracking id is cached in subscriberId whenever a non-null
 * subscriber is given.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TimeDisplayUtil;

import java.io.File;
import java.util.Date;

public class RecordingInfoBO extends AbstractBO implements AudioFileLocation {
	private static final long serialVersionUID = 4762621293747672258L;
	private Date startTime;
	private long lengthInMS;
	private String audioFileLocation;
	private String textFileLocation;
	private String timeFileLocation;
	private String confidenceFileLocation;

	private SubscriberBO subscriberBO;

	/**
	 * Copied from the subscriber's tracking id; it keeps its previous value (0 for a new object)
	 * when a null subscriber is passed.
	 */
	private long subscriberId;

	/**
	 * Read state stored as a byte: UN_READ is 0 and READ is 1, and fromByte maps those bytes back.
	 */
	public enum RecordingStatus {
		UN_READ((byte) 0), READ((byte) 1);

		private byte statusId;

		public static RecordingStatus fromByte(byte statusId) {
			switch (statusId) {
			case (0):
				return UN_READ;
			case (1):
				return READ;
			default:
				// Any byte other than 0 or 1 is rejected with an unchecked exception rather than
				// given a default.
				throw new RuntimeException("illegal status bit");
			}
		}

		private RecordingStatus(byte statusId) {
			this.statusId = statusId;
		}

		public byte getStatusId() {
			return statusId;
		}
	}

	/**
	 * New recordings start unread.
	 */
	private RecordingStatus recordingStatus = RecordingStatus.UN_READ;

	public RecordingInfoBO(SubscriberBO subscriberBO) {
		this.subscriberBO = subscriberBO;
		if (subscriberBO != null) {
			subscriberId = this.subscriberBO.getTrackingId();
		}
	}

	/**
	 * Copies every field, including the superclass state; the Date and SubscriberBO references are
	 * shared rather than duplicated, so a later change to that same Date object shows in both.
	 */
	public void copy(RecordingInfoBO rbo) {
		super.copy(rbo);
		startTime = rbo.startTime;
		lengthInMS = rbo.lengthInMS;
		audioFileLocation = rbo.audioFileLocation;
		textFileLocation = rbo.textFileLocation;
		timeFileLocation = rbo.timeFileLocation;
		confidenceFileLocation = rbo.confidenceFileLocation;
		subscriberBO = rbo.subscriberBO;
		subscriberId = rbo.subscriberId;
		recordingStatus = rbo.recordingStatus;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date bridgeSessionCreationTime) {
		startTime = bridgeSessionCreationTime;
	}

	/**
	 * Adds the length to the start instant: a start at 10:00:00 with lengthInMS 90000 ends at
	 * 10:01:30. Returns null when no start time is set.
	 */
	public Date getEndTime() {
		if (startTime == null) {
			return null;
		} else {
			return new Date(startTime.getTime() + getLengthInMS());
		}
	}

	public String getAudioFileLocation() {
		return audioFileLocation;
	}

	public void setAudioFileLocation(String fileLocation) {
		this.audioFileLocation = fileLocation;
	}

	/**
	 * Resolves the stored location to a full File path through the PCNGConfig singleton.
	 */
	public File getAudioFile() {
		return PCNGConfig.getInstance().getFullAudioFilePath(getAudioFileLocation());
	}

	public String getRecordngTimeLen() {
		return TimeDisplayUtil.toLengthString(getLengthInMS());
	}

	/**
	 * Returns -1 when there is no start time, even if a length was set; otherwise returns the
	 * stored length.
	 */
	public long getRecordingTimeLenInMillSeconds() {
		if (startTime == null) {
			return -1;
		}
		else {
			return getLengthInMS();
		}
	}

	/**
	 * An explicitly set path wins; otherwise the path is derived from the audio location, so
	 * "a/42.mp3" becomes "a/42.text.txt".
	 */
	public String getTextFileLocation() {
		String result = this.textFileLocation;
		if (result == null) {
			result = getNewFileSuffix(".text.txt");
		}
		return result;
	}

	public void setTextFileLocation(String textFileLocation) {
		this.textFileLocation = textFileLocation;
	}

	public String getTimeFileLocation() {
		String result = this.timeFileLocation;
		if (result == null) {
			result = getNewFileSuffix(".time.txt");
		}
		return result;
	}

	public String getConfidenceFileLocation() {
		String result = this.confidenceFileLocation;
		if (result == null) {
			result = getNewFileSuffix(".confidence.txt");
		}
		return result;
	}

	/**
	 * These three paths are always derived and have no setter to override them.
	 */
	public String getCombinedFileLocation() {
		return getNewFileSuffix(".combined.txt");
	}

	public String getConfusionNetworkPathFile() {
		return getNewFileSuffix(".confusion.network");
	}

	public String getFlvFile() {
		return getNewFileSuffix(".flv");
	}

	/**
	 * Returns null when StringUtil reports the audio location empty. String.replace swaps every
	 * ".mp3" occurrence, and a location without ".mp3" comes back unchanged.
	 */
	private String getNewFileSuffix(String newSuffix) {
		if (StringUtil.getInstance().isEmpty(audioFileLocation)) {
			return null;
		}
		return audioFileLocation.replace(".mp3", newSuffix);
	}

	/**
	 * Builds on the FLV path, which is null without an audio location, passing "pcng.generated."
	 * plus the caller's suffix to PCNGUtil.replaceSuffix.
	 */
	public String getCachedFileName(String suffix) {
		return PCNGUtil.replaceSuffix(getFlvFile(), "pcng.generated." + suffix);
	}

	public void setTimeFileLocation(String timeFileLocation) {
		this.timeFileLocation = timeFileLocation;
	}

	public RecordingStatus getRecordingStatus() {
		return recordingStatus;
	}

	public void setRecordingStatus(RecordingStatus recordingStatus) {
		this.recordingStatus = recordingStatus;
	}

	public SubscriberBO getSubscriberBO() {
		return subscriberBO;
	}

	/**
	 * Gives the same value as getEndTime.
	 */
	public Date getFinishedAt() {
		return getEndTime();
	}

	/**
	 * Keeps subscriberId in step with the new subscriber; passing null clears the reference but
	 * keeps the old id.
	 */
	public void setSubscriberBO(SubscriberBO subscriberBO) {
		this.subscriberBO = subscriberBO;
		if (subscriberBO != null) {
			subscriberId = this.subscriberBO.getTrackingId();
		}
	}

	public long getLengthInMS() {
		return lengthInMS;
	}

	public void setLengthInMS(long lengthInMS) {
		this.lengthInMS = lengthInMS;
	}

}
