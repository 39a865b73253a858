/*
 * Serializable snapshot of a processing job's progress: percentage done, estimated finish time,
 * free-form stats, current step, speed, timings and an extra string map. toString renders a short
 * progress line, copy duplicates part of the state, and merge folds another snapshot into this
 * one, keeping the least advanced percentage, the latest finish estimate and both stats texts.
 */
package com.quavibex.search.domain;

import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TimeDiff;

import java.io.Serializable;
import java.util.HashMap;

public class ProcessingExtraInfo implements Serializable {

	private static final long serialVersionUID = 1705264209344459951L;
	public static final String EXTRA_INFO_KNOWN_AUDIO_LEN_IN_MS = "knownAudioLenInMS";
	public static final String EXTRA_INFO_ACTUAL_AUDIO_LEN_TO_PROCESS_IN_MS = "actualAudioLenToProcessInMS";
	/**
	 * -1 means no percentage is known, and toString then omits it.
	 */
	private float percentageFinished = -1;
	private long estimatedFinishedTimeInMS;
	private long currentJobUsedWallClockTimeInMS;
	private String otherStats;
	
	private float speed = -1;
	
	private int curStepNumber;
	private long curStepExpectedFinishInMS;
	private long serverDispatchTime;
	
	private HashMap<String, String> moreInfo = new HashMap<String, String>();
	
	/**
	 * Only percentage, finish estimate, stats and the two step fields are copied; speed, wall
	 * clock time and dispatch time keep their defaults, and moreInfo is a new empty map.
	 */
	public ProcessingExtraInfo copy() {
		ProcessingExtraInfo pei = new ProcessingExtraInfo();
		pei.percentageFinished = this.percentageFinished;
		pei.estimatedFinishedTimeInMS = this.estimatedFinishedTimeInMS;
		pei.otherStats = this.otherStats;
		pei.curStepExpectedFinishInMS = this.curStepExpectedFinishInMS;
		pei.curStepNumber = this.curStepNumber;
		
		return pei;
	}
	
	public float getPercentageFinished() {
		return percentageFinished;
	}

	public void setPercentageFinished(float percentageFinished) {
		this.percentageFinished = percentageFinished;
	}

	public long getEstimatedFinishedTimeInMS() {
		return estimatedFinishedTimeInMS;
	}

	public void setEstimatedFinishedTimeInMS(long estimatedFinishedTimeInMS) {
		this.estimatedFinishedTimeInMS = estimatedFinishedTimeInMS;
	}

	/**
	 * Example: 50 and an estimate of 90000 give "50.0% finished, eta " followed by the TimeDiff
	 * text; a negative estimate prints "-" before its absolute value.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (percentageFinished >= 0)
			sb.append(percentageFinished).append("% finished");
		
		if (sb.length() > 0)
			sb.append(", ");
		
		sb.append("eta ");
		if (estimatedFinishedTimeInMS < 0) 
			sb.append("-");
		sb.append(new TimeDiff(Math.abs(estimatedFinishedTimeInMS)));
		
		if (!StringUtil.getInstance().isEmpty(otherStats)) {
			// The builder always holds "eta ..." by now, so the stats are always preceded by ", ".
			if (sb.length() > 0)
				sb.append(",");
			sb.append(" ").append(otherStats);
		}

		return sb.toString();
	}

	public String getOtherStats() {
		return otherStats;
	}

	public void setOtherStats(String otherStats) {
		this.otherStats = otherStats;
	}

	/**
	 * Example: 40 merged with 70 keeps 40, and estimates of 1000 and 5000 keep 5000. An unset -1
	 * percentage on either side wins as the smaller value, and stats are joined as "a | b". Fields
	 * not named here are left untouched.
	 */
	public void merge(ProcessingExtraInfo pei) {
		if (pei == null)
			return;
		
		if (percentageFinished > pei.percentageFinished)
			percentageFinished = pei.percentageFinished;
		if (estimatedFinishedTimeInMS < pei.estimatedFinishedTimeInMS)
			estimatedFinishedTimeInMS = pei.estimatedFinishedTimeInMS;
		
		if (otherStats == null)
			otherStats = pei.otherStats;
		else if (pei.otherStats != null)
			otherStats += " | " + pei.otherStats;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public int getCurStepNumber() {
		return this.curStepNumber;
	}

	public void setCurStepNumber(int curStepNumber) {
		this.curStepNumber = curStepNumber;
	}
	
	public long getCurStepExpectedFinishInMS() {
		return curStepExpectedFinishInMS;
	}

	public void setCurStepExpectedFinishInMS(long curStepExpectedFinishInMS) {
		this.curStepExpectedFinishInMS = curStepExpectedFinishInMS;
	}

	public HashMap<String, String> getMoreInfo() {
		return moreInfo;
	}

	/**
	 * The map is stored by reference, not copied.
	 */
	public void setMoreInfo(HashMap<String, String> moreInfo) {
		this.moreInfo = moreInfo;
	}

	public long getCurrentJobUsedWallClockTimeInMS() {
		return currentJobUsedWallClockTimeInMS;
	}

	public void setCurrentJobUsedWallClockTimeInMS(
			long currentJobUsedWallClockTimeInMS) {
		this.currentJobUsedWallClockTimeInMS = currentJobUsedWallClockTimeInMS;
	}

	public long getServerDispatchTime() {
		return serverDispatchTime;
	}

	public void setServerDispatchTime(long serverDispatchTime) {
		this.serverDispatchTime = serverDispatchTime;
	}

}
