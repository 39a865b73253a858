/*
 * Sums the error counts and messages of status-check warnings over a period, and decides when
 * enough has built up to be sent as HTML.
 */
package com.fenvaza.util;

import java.util.Date;

class LogAccumulation {
	long accumulateStart;
	long errorCount;
	long veryCriticalErrorCount;
	long lessCriticalErrorCount;
	private ErrorMessageAccumulator msg;
	private int accuTimes;

	public LogAccumulation(long lastScanTime) {
		this.msg = new ErrorMessageAccumulator();
		this.accuTimes = 0;
		this.accumulateStart = lastScanTime;
	}

	public void accu(DisasterRecoveryAgent.StatusCheckWarningException sse) {
		this.errorCount += sse.getErrorCount();
		this.veryCriticalErrorCount += sse.getVeryCriticalCount();
		this.lessCriticalErrorCount += sse.getLessCriticalCount();

		msg.addErrors(sse.getErrors());
		accuTimes++;
	}

	/**
	 * Full when the period began within 180 min of app start (default), for example at 100 min.
	 * Also full when any very critical error was seen, more than 1000 errors, the period is older
	 * than 360 min, the message is over 10×1024×1024 long, or the message cannot be accumulated.
	 */
	public boolean isFull() {
		if (this.accumulateStart - PCNGConfig.PCNG_STARTED_AT
				< PCNGConfig.getInstance().getConfigAsLong("log.watcher.accu.send.when.app.younger.than.min", 180L) * 60L * 1000L) {
			return true;
		}
		if (this.veryCriticalErrorCount > 0L
				|| this.errorCount > PCNGConfig.getInstance().getConfigAsInt("log.watcher.accu.send.when.error.count", 1000)
				|| System.currentTimeMillis() - this.accumulateStart
					> PCNGConfig.getInstance().getConfigAsInt("log.watcher.accu.send.when.older.than.min", 360) * 60L * 1000L
				|| msg.length() > 10 * 1024 * 1024 || !msg.isAccumulateable()) {
			return true;
		}
		return false;
	}

	public String toHtmlMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append(msg.toHtmlString());
		return sb.toString();
	}
	
	private String toDateSeparator(long t) {
		return "--- " + new Date(t) + " ---";
	}
}
