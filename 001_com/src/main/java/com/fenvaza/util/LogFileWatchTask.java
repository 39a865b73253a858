package com.fenvaza.util;

import org.apache.log4j.Logger;

/**
 * Loops until interrupted, re-reading the interval (default 5 min) on each pass. A warning exception goes to
 * the watcher. Any other throwable is printed and the loop goes on.
 */
public class LogFileWatchTask implements Runnable {
	private static final Logger logger = Logger.getLogger(LogFileWatchTask.class);
	@Override
	public void run() {
		LogFileWatcher watcher = new LogFileWatcher();
		while (true) {
			int sleepInMin = PCNGConfig.getInstance().getConfigAsInt(
						"quavibex.log.file.watch.interval.in.min", 5);
			try {
				logger.info("Checking log files...");
				watcher.readCustomizations();
				watcher.verifyLogFiles();
				logger.info("Done checking. Seems good. Sleep for " + sleepInMin
						+ " min.");
			} catch (DisasterRecoveryAgent.StatusCheckWarningException sse) {
				try {
					watcher.handleStatusCheckWarningException(sse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}

			try {
				Thread.sleep(sleepInMin * 60L * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

}
