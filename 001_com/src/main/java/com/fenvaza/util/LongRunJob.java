/*
 * Contract for a job with an interval, an object getter and a one-pass run.
 */
package com.fenvaza.util;

public interface LongRunJob {
	public Object getSleepOnObject();

	public long getInterval();

	public void runOnce() throws Exception;
}
