/*
 * Each examine call reads the error counts from its LogFileWatcher and tracks runs of consecutive
 * critical-error loops and error-free loops. After three critical loops in a row it runs an
 * external handler script, passing the current step number; each successful run advances the step.
 * Once errors have stayed away long enough, it forces the remaining steps. When a forced step
 * fails, it runs the script with "restore" and resets to step 0. Results and refusals are emailed
 * through the watcher.
 */
package com.fenvaza.util;

import com.fenvaza.util.os.CommandFailedException;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;

import org.apache.log4j.Logger;

public class LogFileCriticalWatcher {
	private Logger logger = Logger.getLogger(LogFileCriticalWatcher.class);
	private long totalLoop = 0;

	/**
	 * Consecutive-loop counters; an error loop clears the normal counter, and a no-error loop
	 * clears the critical counter.
	 */
	private int consectiveCriticalErrorLoop = 0;
	private int consectiveNormalNoErrorLoop = 0;
	/**
	 * -1 while errors are being seen; set to the current time by the first error-free loop after
	 * that.
	 */
	private long backToNormalAt = System.currentTimeMillis();

	private int criticalHandleStep = 0;
	private int currentStepTries = 0;
	private long lastCriticalHandlerInvokeTime = 0;
	private File criticalHandler = new File(PCNGConfig.getInstance().getConfig("quavibex.log.file.critical.handler", "/opt/build/sample-critical-errors-handler.sh"));
	private LogFileWatcher watcher;

	private int maxCriticalErrorPercent = 25;

	public LogFileCriticalWatcher(LogFileWatcher watcher) {
		this.watcher = watcher;
	}

	public void examine() throws Exception {
		// Without an existing, executable handler nothing is tracked at all, not even the loop
		// count.
		if (!criticalHandler.exists() || !criticalHandler.canExecute()) {
			return;
		}

		totalLoop++;
		// The first four calls are skipped, so checking begins on the fifth.
		if (totalLoop < 5) {
			logger.warn("No critical error check, as we just started. Total loop=" + totalLoop);
			return;
		}

		String currentLoopStat = null;
		if (watcher.getErrorLineCount() == 0) {
			this.consectiveNormalNoErrorLoop++;
			this.consectiveCriticalErrorLoop = 0;
			if (this.backToNormalAt < 0) {
				this.backToNormalAt = System.currentTimeMillis();
			}
		} else {
			this.consectiveNormalNoErrorLoop = 0;
			this.backToNormalAt = -1;
			
			// Integer percent. For example, 150 very critical out of 400 errors gives 37, which is
			// over 25 and above 100 critical lines, so this counts as a critical loop.
			int criticalErrorPercent = (int) (100 * watcher.getVeryCriticalCount() / watcher.getErrorLineCount());
			if (watcher.getVeryCriticalCount() > 100 && criticalErrorPercent > this.maxCriticalErrorPercent) {
				currentLoopStat = "Too many critical errors: " + watcher.getVeryCriticalCount() + " out of " +
					watcher.getErrorLineCount() + " errors (" + criticalErrorPercent + "%, more than "
							+ this.maxCriticalErrorPercent + "%)";

				logger.warn(currentLoopStat);
				this.consectiveCriticalErrorLoop++;				
			} else {
				this.consectiveCriticalErrorLoop = 0;
			}
		}

		if (this.consectiveCriticalErrorLoop > 2) {
			String subject = "Met " + this.consectiveCriticalErrorLoop + " consecutive loops with too many critical errors";
			String content = subject + ". This loop: " + currentLoopStat;

			// false means the script was refused as too soon or failed. After more than 20 tries
			// at a step past 0, the steps restart from 0.
			if (!executeCriticalScript(subject, content, false, false)) {
				if (criticalHandleStep > 0 && this.currentStepTries > 20) {
					String msg = "All steps finsihed ok, but still sees critical errors in log file after at step "
								+ this.criticalHandleStep + " for " + this.currentStepTries + " times. Reset and restart the steps."; 
					watcher.sendCritcalEmail(msg, msg);
					resetStep();
				}				
			}
		} else if (this.consectiveNormalNoErrorLoop > 2) {
			// Step 0 means no handler step ran, so there is nothing to undo.
			if (this.criticalHandleStep == 0) {
				return;
			}
			long normalAge = System.currentTimeMillis() - this.backToNormalAt;
			int minAgeInSec = PCNGConfig.getInstance().getConfigAsInt(
					"quavibex.log.file.watch.critial.min.normal.age.in.sec", 600);
			// Errors must have been absent for more than the minimum age (default 600 s, so 600000
			// ms) before restoring.
			if (normalAge > minAgeInSec * 1000L) {
				// Forced runs skip the interval check and send no email on failure; once a step
				// fails, "restore" is run and the step count returns to 0.
				if (!executeCriticalScript("Back to normal", "Continue critical steps to finish", true, true)) {
					executeCriticalScript("Back to normal", "Restoring service", "restore", true, false);
					resetStep();
				}
			} else {
				logger
						.warn("Backed to normal, but only " + normalAge
								+ "ms ago. Too soon, less than " + minAgeInSec
								+ " sec. Will not attempt to restore to normal");
				return;
			}
		}
	}

	private boolean executeCriticalScript(String subject, String content, boolean force, boolean skipEmailWhenFailure) throws Exception {
		return executeCriticalScript(subject, content, "" + this.criticalHandleStep, force, skipEmailWhenFailure);
	}

	/**
	 * Returns true when the script succeeded (the step advances) or exited with 5000. Returns
	 * false when it was refused for being too soon or failed with any other exit code.
	 */
	private boolean executeCriticalScript(String subject, String content, String step, boolean force, boolean skipEmailWhenFailure) throws Exception {
		ExternalCmd cmd = ExternalCmd.fromAbsoluteSafeCmd(criticalHandler.getAbsolutePath() + " " + step);
		if (!force) {
			int minWaitInSec = PCNGConfig.getInstance().getConfigAsInt(
					"quavibex.log.file.watch.critial.invoke.interval.step0.in.sec",
					300);
			// Step 0 must wait 300 s since the last run (default), later steps 60 s;
			// lastCriticalHandlerInvokeTime starts at 0, so the first run is never too soon.
			if (criticalHandleStep > 0) {
				minWaitInSec = PCNGConfig
						.getInstance()
						.getConfigAsInt(
								"quavibex.log.file.watch.critial.invoke.interval.other.in.sec",
								60);
			}
	
			long gap = System.currentTimeMillis() - lastCriticalHandlerInvokeTime;
			if (gap < minWaitInSec * 1000L) {
				content += "\nWill not run " + cmd + ", since last step was executed " + gap
						+ " ms ago. Too soon. Need at least " + minWaitInSec
						+ " seconds";
				watcher.sendCritcalEmail(subject, content);
				
				return false;
			}
		}

		try {
			content += "\nInvoking critical handler step " + criticalHandleStep + " (try "
					+ this.currentStepTries + "): " + cmd
					+ " ...";
			// Time and tries are recorded before the run, so failed runs also count toward the
			// wait and the try limits.
			this.lastCriticalHandlerInvokeTime = System.currentTimeMillis();
			this.currentStepTries++;
			content += "\n" + CommandRunnerUtil.execute4BothOutput(cmd);
		} catch (CommandFailedException cfe) {
			if (!skipEmailWhenFailure) {
				content += "\nExit code " + cfe.getExitCode() + "\nOutput:\n---\n"
						+ cfe.getPossibleOutput();
				watcher.sendCritcalEmail(subject, content);
			}
			// Exit code 5000 counts as handled without advancing the step, unless the step has
			// already been tried more than 10 times.
			if (cfe.getExitCode() == 5000) {
				if (this.currentStepTries > 10) {
					logger.warn("Stuck at step " + this.criticalHandleStep + " for " + this.currentStepTries + " tries. Force incease step");
					increaseStep();
				}				
				return true;
			}
			return false;
		}
		watcher.sendCritcalEmail(subject, content);
		increaseStep();
		return true;
	}

	private void resetStep() {
		this.criticalHandleStep = 0;
		this.currentStepTries = 0;
	}

	private void increaseStep() {
		this.criticalHandleStep++;
		this.currentStepTries = 0;
	}

	/**
	 * Returns a reason string while a critical loop run is active, a step is pending, or errors
	 * are still being seen; otherwise returns null.
	 */
	public String checkInCriticalMode() {
		if (this.consectiveCriticalErrorLoop > 0) {
			return "consectiveCriticalErrorLoop=" + this.consectiveCriticalErrorLoop;
		}
		if (criticalHandleStep > 0) {
			return "criticalHandleStep=" + this.criticalHandleStep + " (not zero)";
		}
		if (this.backToNormalAt <= 0) {
			return "backToNormalAt=" + this.backToNormalAt + " (not positive)";
		}
		return null;
	}
}
