package com.fenvaza.util.execution;

/**
 * Tells how much longer a running task is expected to take; zero or less means its time is up.
 */
public interface TaskExecutionWatcher
{
	public long getCurrentExpectedExecutionLengthInMs();
}
