/*
 * Thread pool that wraps each task passed to execute so it can be timed. Once custom configuration
 * entries have been added, the wrapper also runs the task inside PCNGConfig.wrap4ThreadLocal with
 * those entries. The accumulated run time feeds the average shown by toString.
 * mark4MustFinishAllTasks registers a restart checker that reports the pool as busy while tasks
 * run or wait in the queue. The builder-style methods return the pool so calls can be chained
 * after construction.
 */
package com.fenvaza.util;

import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPoolExecutor extends ThreadPoolExecutor {

	private long totalExecuteTime;

	private String name;

	/**
	 * addCustomConfig replaces the whole map instead of changing it. Because the field is
	 * volatile, a starting task sees either the old map or the new one, never a half-updated one.
	 */
	private volatile Map<String, String> customConfigs;

	public MyThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
		this.name = name;
	}

	@Override
	public void execute(final Runnable command) {
		super.execute(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				try {
					// Checked when the task starts running, not when it is submitted.
					if (customConfigs != null) {
						PCNGConfig.wrap4ThreadLocal(new Executable_WithReturn<Void>() {
							public Void run() throws Exception {
								command.run();
								return null;
							}
						}, customConfigs);
					} else {
						command.run();
					}
				} catch (Exception e) {
					// Any Exception, checked or unchecked, leaves the worker wrapped in a new
					// RuntimeException.
					throw new RuntimeException(e);
				} finally {
					// Uses the same monitor as getTotalExecuteTime, so concurrent workers do not
					// lose each other's additions to the long total.
					synchronized (MyThreadPoolExecutor.this) {
						totalExecuteTime += System.currentTimeMillis() - now;
					}
				}
			}
		});
	}

	public synchronized long getTotalExecuteTime() {
		return totalExecuteTime;
	}

	public String toString() {
		String queueInfo = "";
		BlockingQueue<Runnable> q = getQueue();
		if (q instanceof MyLinkedBlockingQueue<?>) {
			MyLinkedBlockingQueue<Runnable> m = (MyLinkedBlockingQueue<Runnable>) q;

			queueInfo = ", " + m.toString2();
		}

		// The average is total milliseconds divided by completed tasks. For example, 3 tasks
		// totalling 900 ms pass 300 to TimeDisplayUtil.
		return super.toString() + ", avg used time: "
				+ (getCompletedTaskCount() == 0 ? "0" : TimeDisplayUtil.toLengthString4Debug(getTotalExecuteTime() / getCompletedTaskCount()))
				+ queueInfo;
	}

	/**
	 * Mark the pool must finish all the jobs before the system restarts
	 */
	public MyThreadPoolExecutor mark4MustFinishAllTasks() {
		// Each call registers another checker with the RestartManager singleton.
		RestartManager.getInstance().add(new RestartChecker() {

			public void prepare4Restart() {
			}

			public void onEverythingReady2Restart() {
			}

			public String getNonRestartableReason() throws Exception {
				// Active tasks are checked before queued ones, and a null result means there is no
				// reason to block a restart.
				if (getActiveCount() > 0) {
					return name + " is still running " + getActiveCount() + " jobs";
				}
				if (getQueue().size() > 0) {
					return name + " queue is not empty: " + getQueue();
				}

				return null;
			}

			public String getName() {
				return "Restart checker for threadpool " + MyThreadPoolExecutor.this.name;
			}
		});

		return this;
	}

	/**
	 * Copies the current map, adds the entry, then publishes the copy. Synchronization keeps two
	 * concurrent adds from dropping each other's entry, and a repeated key replaces the earlier
	 * value.
	 */
	public synchronized MyThreadPoolExecutor addCustomConfig(String key, String value) {
		Map<String, String> configs = customConfigs == null ? new HashMap<String, String>()
				: new HashMap<String, String>(customConfigs);
		configs.put(key, value);
		customConfigs = configs;

		return this;
	}

}
