package com.fenvaza.media.query;

import com.fenvaza.util.Executable;

import java.io.Serializable;

/**
 * Representative of a query, supposed to be run remotely.
 */
public interface RemoteQuery extends Executable, Serializable {

	public static final String TARGET_ACTION = "runExecutable";
	/**
	 * 
	 * @return The recording id if any impacted
	 */
	public long getTargetRecordingId();


	public Serializable getResult();

	public void setResult(Object result);
	
	/**
	 * If true, the job should be discarded when PCNG config/application restarts. Otherwise the job is kept
	 * in memory so that it can be executed after the next restart such that nothing is lost.
	 */
	public boolean isDiscardWhenRestart();

	public void increaseQueryAttemptCount();

	/**
	 * The max wait time in ms to finish this process, in case we need to intercept. After this time frame, the process
	 * may terminate and discard.
	 */
	public Long getMaxWaitTimeInMS();
}
