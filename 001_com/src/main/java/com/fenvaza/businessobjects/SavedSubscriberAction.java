/*
 * Records one subscriber action taken on a bridge: its sequence number, extra info, start and
 * finish times, and the recordings it produced. Recordings are kept in a set ordered by latest
 * start first. The first/last accessors and the participant union all read from that set. The
 * nested BridgeConnInfoBO separately holds one connection's endpoints and times.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.domain.SubscriberAction;
import com.fenvaza.util.MortalObjectInfo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class SavedSubscriberAction extends AbstractBO implements MortalObjectInfo {

	private static final long serialVersionUID = -8507900165985826401L;

	private class MyComparator implements Comparator<RecordingBO>, Serializable {

		private static final long serialVersionUID = -6195638946193185019L;

		/**
		 * Never returns 0, so no two recordings count as duplicates and each added recording is
		 * kept. A recording without a start time sorts after every dated one.
		 */
		public int compare(RecordingBO o1, RecordingBO o2) {
			// latest recording gets first
			if (o1.getStartTime() == null) {
				return 1;
			} else if (o2.getStartTime() == null) {
				return -1;
			} else if (o1.getStartTime().before(o2.getStartTime())) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	private TreeSet<RecordingBO> recordingResults = new TreeSet<RecordingBO>(new MyComparator());
	private SubscriberAction subscriberAction;
	private String bridgeSeqNumUsed;
	private String extraInfo;
	private long bridgeId;
	/**
	 * Start and finish stay 0 until their setters are called, because the constructor does not set
	 * them.
	 */
	private long startTime;

	private long finishTime;
	

	public static class BridgeConnInfoBO extends AbstractBO implements MortalObjectInfo {
		private static final long serialVersionUID = 8709125127725588510L;
		private String from;
		private String to;
		private long startTime;
		private long endTime;

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
	}

	public SavedSubscriberAction(String bridgeSeqNum, long bridge_id, SubscriberAction subscriberAction,
			String extraInfo) {
		this.bridgeSeqNumUsed = bridgeSeqNum;
		this.subscriberAction = subscriberAction;
		this.bridgeId = bridge_id;
		this.extraInfo = extraInfo;
	}

	public void addRecordingResults(RecordingBO recordingBO) {
		// Null recordings are ignored rather than added.
		if (recordingBO == null) {
			return;
		}
		this.recordingResults.add(recordingBO);
	}

	/**
	 * The set is ordered latest-first, so last() holds the earliest start. If any undated
	 * recording exists, last() returns that instead, since undated recordings sort to the end.
	 */
	public RecordingBO getFirstRecordingBOInAction() {
		if (recordingResults.size() == 0) {
			return null;
		}
		return recordingResults.last();
	}

	/**
	 * first() holds the most recent start in the latest-first order.
	 */
	public RecordingBO getLastRecordingBOInAction() {
		if (recordingResults.size() == 0) {
			return null;
		}
		return recordingResults.first();
	}

	public Iterator<RecordingBO> getRecordingResults() {
		return recordingResults.iterator();
	}

	public SubscriberAction getSubscriberAction() {
		return subscriberAction;
	}

	public String getBridgeSeqNumUsed() {
		return bridgeSeqNumUsed;
	}

	public void setBridgeSeqNumUsed(String bridgeIdUsed) {
		this.bridgeSeqNumUsed = bridgeIdUsed;
	}

	/**
	 * Unions the participants of every recording; the HashSet drops duplicates by PersonBO
	 * equality.
	 */
	public Set<PersonBO> getParticpants() {
		HashSet<PersonBO> participants = new HashSet<PersonBO>();
		for (RecordingBO recordingBO : this.recordingResults) {
			participants.addAll(recordingBO.getParticpants());
		}
		return participants;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public long getBridgeId() {
		return bridgeId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long bridgeSessionCreationTime) {
		this.startTime = bridgeSessionCreationTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long bridgeSessionFinishCreationTime) {
		this.finishTime = bridgeSessionFinishCreationTime;

	}

	/**
	 * Satisfies MortalObjectInfo with the same value as getFinishTime.
	 */
	@Override
	public long getEndTime() {
		return finishTime;
	}

}
