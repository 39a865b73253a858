/*
 * Tracks how far one log file has been read and the timestamps found in it, and is kept between
 * runs. Callers call onNewRun before reading, onNewLine for each line, and onFinishNewRun after
 * reading. A file that has shrunk since the last run is treated as new. Dated lines update an
 * estimated current time and can report unusually long gaps between them.
 */
package com.fenvaza.util;

import java.io.File;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogFileReadInfo implements Serializable {
	private static final long serialVersionUID = 5120707279965021384L;

	/**
	 * Matches lines that begin with a "yyyy-MM-dd HH:mm:ss,SSS" stamp followed by a space; group 1
	 * is the stamp.
	 */
	private static Pattern logLineDatePattern = Pattern
		.compile("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}) .*");
	
	private static SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss,SSS");
	
	private File logFile;
	private long lastKnownFileSize;
	private long lastKnowCreateTime;;

	private int readToLineNumber;
	private long logStartDate;
	private long estimateLineTime; // a line date will be propogated to next
									// after lines until another line's date.
	private long estimateLineTimeObtainedAtLine;
	
	/**
	 * A gap between dated lines above this many ms is reported; 0 disables the check.
	 */
	private long warn4LineDateGap;

	public LogFileReadInfo(File logFile) {
		this.logFile = logFile;
		reset();
	}

	public void onNewRun() {
		long curSize = logFile.length();
		if (curSize < this.lastKnownFileSize) {
			reset();
		}
	}

	public void onFinishNewRun() {
		this.lastKnownFileSize = this.logFile.length();
	}
	
	/**
	 * The gap threshold is kept, so it still applies after a reset.
	 */
	private void reset() {
		this.lastKnownFileSize = 0;
		this.lastKnowCreateTime = 0;

		this.readToLineNumber = 0;
		this.logStartDate = 0;
		this.estimateLineTime = 0;
		estimateLineTimeObtainedAtLine = 0;
	}

	public long onNewLine(LineNumberReader lnr, String line, ErrorMessageAccumulator errors) {
		try {
			// Counted before parsing, so a line still counts even if the date handling below
			// throws.
			this.readToLineNumber++;
	
			Date lineDate = getLineDate(line);
			
			if (lineDate != null) {
				long newEstimateLineTime = lineDate.getTime();
				// A gap is checked only when there is an earlier dated line and a positive
				// threshold, and the app has not likely just restarted. With a 60000 ms threshold,
				// lines stamped 10:00:00 and 10:02:00 give a gap of 120000 and report an error.
				if (this.estimateLineTime > 0 &&
						this.warn4LineDateGap > 0 && 
						!PCNGUtil.isLikelyRecentlyRestarted())
				{
					long gap = newEstimateLineTime - this.estimateLineTime;
					if (gap > this.warn4LineDateGap) {
						errors.addError(logFile.getAbsolutePath(), 
								lnr.getLineNumber(), "Significant time gap: " + TimeDisplayUtil.toLengthString4Debug(gap) 
								+ " (more than " + TimeDisplayUtil.toLengthString(this.warn4LineDateGap)
								+ ") from prev line date |" + LOG_DATE_FORMAT.format(new Date(this.estimateLineTime)) 
								+ "|. JVM long pasued by GC? Line: "
								+ line, false);
					}
				}
				this.estimateLineTime = newEstimateLineTime;
				this.estimateLineTimeObtainedAtLine = this.readToLineNumber;
				// Set from the first dated line after a reset and not changed again until the next
				// reset.
				if (logStartDate == 0) {
					logStartDate = this.estimateLineTime;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.readToLineNumber;
	}
	
	/**
	 * Returns null for null input, lines without the leading stamp, and stamps that fail to parse.
	 */
	static Date getLineDate(String line) {
		if (line != null) {
			Matcher m = logLineDatePattern.matcher(line);
			if (m.matches()) {
				String s = m.group(1);
				try {
					return LOG_DATE_FORMAT.parse(s);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	public static SimpleDateFormat getLOG_DATE_FORMAT() {
		return LOG_DATE_FORMAT;
	}

	public int getReadToLineNumber() {
		return readToLineNumber;
	}

	public long getLogStartDate() {
		return logStartDate;
	}

	public long getEstimateLineTime() {
		return estimateLineTime;
	}

	
	public long getEstimateLineTimeObtainedAtLine() {
		return estimateLineTimeObtainedAtLine;
	}

	/**
	 * Returns 0 if the last dated line is more than 100 lines back.
	 */
	public long getEstimatedLineTime() {
		if (this.readToLineNumber - this.estimateLineTimeObtainedAtLine > 100) {
			return 0;
		}
		return this.estimateLineTime;
	}
	
	/**
	 * True only when both a start date and a recent line date are known, and they are less than 20
	 * min apart.
	 */
	public boolean isLikelyWithinRestartPeriod() {
		if (this.logStartDate == 0) {
			return false;
		}
		
		long currentLineTime = getEstimatedLineTime();
		if (currentLineTime == 0) {
			return false;
		}
		
		return ((currentLineTime - this.logStartDate) < 20L * 60L * 1000L);
	}

	public long getWarn4LineDateGap() {
		return warn4LineDateGap;
	}

	public void setWarn4LineDateGap(long warn4LineDateGap) {
		setWarn4LineDateGap(warn4LineDateGap, false);
	}
	
	public void setWarn4LineDateGap(long warn4LineDateGap, boolean force) {
		// Without force the threshold can only rise: setting 30000 and then 10000 keeps 30000.
		if (!force && warn4LineDateGap < this.warn4LineDateGap) {
			return;
		}
		
		this.warn4LineDateGap = warn4LineDateGap;
	}

	public long getLastKnownFileSize() {
		return lastKnownFileSize;
	}
}
