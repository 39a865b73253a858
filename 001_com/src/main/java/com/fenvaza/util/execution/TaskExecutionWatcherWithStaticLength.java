package com.fenvaza.util.execution;

/**
 * A fixed time budget counted from construction.
 */
public class TaskExecutionWatcherWithStaticLength implements TaskExecutionWatcher
{
	private final long maxLengthInMs;
	private final long startedAt = System.currentTimeMillis();

	public TaskExecutionWatcherWithStaticLength(long maxLengthInMs)
	{
		this.maxLengthInMs = maxLengthInMs;
	}

	public long getCurrentExpectedExecutionLengthInMs()
	{
		return maxLengthInMs - (System.currentTimeMillis() - startedAt);
	}

	public String toString()
	{
		return "TaskExecutionWatcherWithStaticLength(" + maxLengthInMs + "ms, started at " + startedAt + ")";
	}
}
