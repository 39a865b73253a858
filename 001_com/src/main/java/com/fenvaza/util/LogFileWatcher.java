/*
 * Scans log files for lines added since the last scan. Each line is sorted as ignored, plain
 * error, very critical or less critical using substring and regex lists, and matches are collected
 * in an ErrorMessageAccumulator that is thrown out inside a StatusCheckWarningException. Per-file
 * read positions live in a map of LogFileReadInfo keyed by path; readCustomizations loads that map
 * and verifyLogFiles writes it back after each run, so every run resumes where the previous one
 * stopped. The ignore, catch, not-exception and critical lists start from built-in entries and
 * grow from optional files, which are re-read only when their modification time changes. The main
 * loop re-reads config, verifies, feeds warnings into a LogAccumulation and mails a summary once
 * it reports full, sleeping for a shorter interval while a critical-mode helper returns a message.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.exceptions.StackTraceOnlyException;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.io.RandomAccessFileInputStream;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LogFileWatcher {
	private static final String ERROR_TO_CATCH = "Error";
	public static final String NONE_ACCUMULATE_ERROR = "No-Accumulation: " + ERROR_TO_CATCH + ": ";
	public static final String EXCEPTION_LIKE = "Exception like: ";
	/**
	 * One day in milliseconds (24*60*60*1000 = 86,400,000), used as the default age limit when
	 * picking the newest matching log in a folder.
	 */
	private static final long DEFAULT_MAX_LOG_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Default number of following lines skipped after an ignored line whose entry carries no
	 * explicit count.
	 */
	public static final int IGNORED_LINES = 20;

	/**
	 * Shared instance for the static findExceptionInLine; it is built at class load, so the
	 * built-in lists and the first readCustomizations run then.
	 */
	private static final LogFileWatcher staticChecker = new LogFileWatcher();

	/**
	 * Opening tag of the red block in the summary mail; clearAccumulation uses it only when very
	 * critical errors were counted.
	 */
	static final String CRITICAL_SECTION_START = "<div style='color: red; white-space: nowrap;'>";
	
	/**
	 * Tracks a run of similar consecutive error lines within one doCheck pass. Only the first
	 * minRepeatToShow repeats are written, and the rest are summarised. With minRepeatToShow 1,
	 * the first line starts the run at count 0 and is shown, the second raises the count to 1 and
	 * is still shown, the third raises it to 2 and is hidden, and finishRepeat later reports
	 * "Repeated 1 times".
	 */
	private class RepeatInfo {
		private String prevLine = null;
		private long prevRepeatCount = 0;
		private int minRepeatToShow = 1;
		/**
		 * Closes the current run. An info line is added only when lines were hidden, with hidden
		 * count = prevRepeatCount - minRepeatToShow and the date of the last repeated line.
		 * newLine then starts a fresh run at count zero; null closes the run at end of file.
		 */
		public void finishRepeat(ErrorMessageAccumulator errors, String newLine) {
			if (prevLine != null && !isShowActualLogLine())
				errors.addInfo("...Repeated " + (prevRepeatCount - minRepeatToShow) + " times till " + LogFileReadInfo.getLineDate(prevLine));

			prevLine = newLine;
			prevRepeatCount = 0;
		}
		/**
		 * Returns the new count. prevLine moves to the latest variant, so the next comparison is
		 * made against it rather than against the first line of the run.
		 */
		public long increase(String newline) {
			prevLine = newline;
			return ++prevRepeatCount;
		}
		/**
		 * True while the run has not passed minRepeatToShow, meaning the current line should still
		 * be written out.
		 */
		public boolean isShowActualLogLine() {
			return prevRepeatCount <= minRepeatToShow;
		}		
	}
	/**
	 * Maps each plain ignore substring to the number of following lines to skip: null means
	 * IGNORED_LINES, zero means none beyond the line itself, and a positive value means that many
	 * lines.
	 */
	private Map<String, Integer> ignoredexceptions = new HashMap<String, Integer>();
	/**
	 * Compiled forms of ignore entries that contain '*' or '+'; each must match the whole first
	 * line of the text being checked.
	 */
	private HashSet<Pattern> ignoredPatterns = new HashSet<Pattern>();
	/**
	 * Substrings that mark a line as an error. The constructor also copies in the very and less
	 * critical entries.
	 */
	private HashSet<String> exceptionMsg2Catch = new HashSet<String>();
	/**
	 * Longer strings that cancel a catch match when the caught substring sits inside them at the
	 * same position, for example "Error" inside "ErrorHandler".
	 */
	private HashSet<String> notExceptionMsg2Catch = new HashSet<String>();
	/**
	 * A line containing one of these makes findExceptionInLine throw during a file scan, or return
	 * the entry when only the message is wanted.
	 */
	private HashSet<String> hardFailMessages = new HashSet<String>();
	/**
	 * A line containing one of these cancels the skip window opened by an earlier ignored line, so
	 * the line is examined normally.
	 */
	private HashSet<String> notIgnorableMessages = new HashSet<String>();
	private HashSet<String> veryCriticalexceptions = new HashSet<String>();
	private HashSet<String> lessCriticalexceptions = new HashSet<String>();
	/**
	 * Maps an absolute log path to its read state. The map is serialized to
	 * getLogfilesCheckedToFile and restored in readCustomizations.
	 */
	private HashMap<String, LogFileReadInfo> logfilesCheckedTo = new HashMap<String, LogFileReadInfo>(); 
	private ArrayList<CallBack<String>> callBackOnNewLines = new ArrayList<CallBack<String>>();
	/**
	 * Newest modification time among all files doCheck has looked at.
	 */
	private long lastModifed;
	/**
	 * Counters for the current verifyLogFiles run. resetCounts clears them, and they are carried
	 * into the thrown warning.
	 */
	private long errorLineCount = 0L;
	private long veryCriticalCount = 0L;
	private long lessCriticalCount = 0L;

	/**
	 * Maps an absolute path to the modification time at its last read, so readMyFile skips files
	 * that have not changed.
	 */
	private HashMap<String, Long> lastCachedFileAt = new HashMap<String, Long>();
	/**
	 * Warnings gathered across passes until the accumulation reports full; null when nothing is
	 * pending.
	 */
	private LogAccumulation errorAccumulation = null;

	/**
	 * Start time of the latest scan; a new LogAccumulation also starts from this time.
	 */
	private long lastScanTime = System.currentTimeMillis();
	/**
	 * Starts at zero, so the first readCustomizations call always loads.
	 */
	private long lastCustomizationRead;
	
	/**
	 * File names, or regexes over file names, that doCheck skips.
	 */
	private HashSet<String> skippedLogFiles = new HashSet<String>();
	
	private Logger logger = Logger.getLogger(LogFileWatcher.class);
	/**
	 * When set, verifyLogFiles checks only these paths and bypasses the startup-age check.
	 */
	private String[] specificLogFiles;
	/**
	 * Cached result of the process check; it stays null until a check succeeds.
	 */
	private Boolean isJBossRunning;

	/**
	 * The built-in lists are filled before readCustomizations, so entries read from files add to
	 * them. Critical entries are copied into exceptionMsg2Catch only here. Very critical entries
	 * read later are still found directly by isVeryCriticalMsg, but less critical entries read
	 * later are caught only when the line also holds a catch substring.
	 */
	public LogFileWatcher() {
		addIgnored("java.net.SocketException: Connection reset");
		addIgnored("Received for sure unable to download");
		addIgnored("ResubmitException");
		// A follow count of 0 ignores only the matching line and opens no skip window.
		addIgnored("Ready to send voicemail email", 0);
		addIgnored("java.net.SocketException: Broken pipe");
		addIgnored("java.sql.SQLException: The database is already in use by another process: org.hsqldb.persist.NIOLockFile");
		addIgnored("Requested File does not exist:");
		addIgnored("com.fenvaza.web.NotLoginException:");
		addIgnored("local class incompatible");
		addIgnored("SSLPeerUnverifiedException: peer not authenticated");
		addIgnored("JCudaDriver");
		addIgnored("Server has not delay started yet");
		addIgnored("java.io.InvalidClassException: com.fenvaza.");
		addIgnored("com.arjuna.ats.internal.jta.transaction.arjunacore.inactive] The transaction is not active!");
		addIgnored("FileServlet");
		addIgnored("java.io.IOException: org.apache.axis2.AxisFault");
		addIgnored("java.io.FileNotFoundException: no segments* file found in org.apache.lucene.store.NIOFSDirectory");
		addIgnored("User email account.creation.test@mail.example has registered for");
		addIgnored("auto.unlock.test2@mail.example");
		addIgnored("DAO Layer Exception: null");
		addIgnored("NotLoginException");
		addIgnored("SocketTimeoutException: Read timed out");
		addIgnored("ErrorReportValve");
		addIgnored("Error creating form bean of class com.fenvaza.web.forms.confCall.MeetingBridgeManagementForm");
		addIgnored("[DownloaderManager] Failed to download");
		addIgnored("ClassNotFoundException: com.fenvaza.web.actions.confCall.MeetingBridgeManagementAction");
		addIgnored("LogFileWatcher", 0);
		addIgnored("java.text.ParseException: The header name or value is null");
		addIgnored("Caused by:");
		addIgnored("DisasterRecoveryAgent thread [EmailService] ");
		addIgnored("Caught a harmless ConcurrentModificationException while saving");
		addIgnored("ErrorRate");
		addIgnored("No exception was found in the job object");
		addIgnored("Accuracy:");
		addIgnored("UnRecoverableError");
		addIgnored("ignorable");
		addIgnored("Ignorable");
		addIgnored("Ignorable Exception: ");
		addIgnored("Error output for");
		addIgnored("Failed to allocate the backup model too", 0);
		addIgnored("No word ID");
		addIgnored("md5sum", 0);
		addIgnored("FileNotFoundException");
		addIgnored("PCNG.WARN");
		addIgnored("Errors:");
		addIgnored("Failed to extract audio from main trunk");
		addIgnored("ForSureUnableToDownloadException");
		addIgnored("Failed4InsufficientResource");
		addIgnored("Unsupported record version Unknown-0.0");
		addIgnored("Attempt to deliver mail again");
		addIgnored("Error computing CMVN stats");
		addIgnored("Command failed: sensors");
		addIgnored("read-only account");	
		addIgnored("Status change Notification for recording");
		addIgnored("status=FAILED&recordingId=", 0);
		addIgnored("[HttpMethodDirector] I/O exception (java.net.ConnectException) caught when processing request: Connection refused");
		
		// A string here cancels a catch hit only when the caught substring lies inside it at the
		// matching offset.
		notExceptionMsg2Catch.add("ErrorHandler");
		notExceptionMsg2Catch.add("com.fenvaza.exceptions.");
		notExceptionMsg2Catch.add(StackTraceOnlyException.class.getSimpleName());

		exceptionMsg2Catch.add("Exception");
		exceptionMsg2Catch.add("Error");
		exceptionMsg2Catch.add("Fault");
		exceptionMsg2Catch.add("SSL_connect error to");
		exceptionMsg2Catch.add("segfault");

		hardFailMessages.add("Problem starting service jboss");
		hardFailMessages.add("The database is already in use by another process: org.hsqldb.persist");

		veryCriticalexceptions.add("CRITICAL ERRORS: ");
		veryCriticalexceptions.add("NestedSQLException: Transaction is not active: tx=TransactionImple");
		veryCriticalexceptions.add("Could not enlist in transaction on entering meta-aware object!");
		veryCriticalexceptions.add("status: ActionStatus.ABORT_ONLY");
		veryCriticalexceptions.add("java.lang.OutOfMemoryError: Java heap space");
		veryCriticalexceptions.add("Cannot allocate memory");
		veryCriticalexceptions.add("java.lang.OutOfMemoryError:");
		veryCriticalexceptions.add("unable to create new native thread");
		veryCriticalexceptions.add("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure");
		veryCriticalexceptions.add("Data source rejected establishment of connection");
		veryCriticalexceptions.add("JBossResourceException: Could not create connection");
		veryCriticalexceptions.add("Cannot allocate memory");

		lessCriticalexceptions.add("Caught segfault at address");
		
		// Lets critical lines also be found by the generic substring scan.
		exceptionMsg2Catch.addAll(veryCriticalexceptions);
		exceptionMsg2Catch.addAll(lessCriticalexceptions);

		readCustomizations();
	}
	private void addIgnored(String ignoredContent) {
		addIgnored(ignoredContent, null);
	}
	/**
	 * Empty entries are dropped. Every entry is stored as a plain substring. An entry containing
	 * '*' or '+' is also compiled as a regex, padded with ".*" at any unanchored end, so
	 * "Foo.*Bar" becomes ".*Foo.*Bar.*". If the compile fails, the pattern is left out but the
	 * substring form stays.
	 */
	private void addIgnored(String ignoredContent, Integer ignoreFollowLineCount) {
		if (StringUtil.getInstance().isEmpty(ignoredContent))
			return;
		
		ignoredexceptions.put(ignoredContent, ignoreFollowLineCount);
		try {
			if (ignoredContent.contains("*") || ignoredContent.contains("+")) {
				if (!ignoredContent.startsWith(".*") && !ignoredContent.startsWith("^"))
					ignoredContent = ".*" + ignoredContent;
				if (!ignoredContent.endsWith(".*") && !ignoredContent.endsWith("$"))
					ignoredContent += ".*";
				ignoredPatterns.add(Pattern.compile(ignoredContent));
			}
		} catch (Exception e) {}
	}

	/**
	 * Uses the path from config key configName when it is set, otherwise defaultFile, and adds the
	 * file's trimmed non-empty lines to receiver.
	 */
	private void readConfigSuppliedFile(String configName, final File defaultFile, final Collection<String> receiver) {
		File f = defaultFile;
		String s = PCNGConfig.getInstance().getConfig(configName);
		if (s != null)
			f = new File(s);
		
		if (f != null)
			readMyFile(f, receiver);
	}
	private void readMyFile(File f, final Collection<String> receiver) {
		readMyFile(f, new CallBack2<String>() {
			@Override
			public void onCallBack(String src) throws Exception {
				receiver.add(src);
			}
		});
	}
	/**
	 * Reads only when the file exists and its modification time differs from the cached one. The
	 * time is cached before reading, so a read that throws is not retried until the file changes
	 * again. Each trimmed non-empty line goes to the callback. Any failure is rethrown as a
	 * RuntimeException, and the readers are closed in finally.
	 */
	private void readMyFile(File f, CallBack2<String> cb) {
		if (f.exists()) {
			Long lastFileModTime = lastCachedFileAt.get(f.getAbsolutePath());
			if (lastFileModTime == null || f.lastModified() != lastFileModTime) {
				lastCachedFileAt.put(f.getAbsolutePath(), f.lastModified());
				CloseHelper closer = new CloseHelper();
				try {
					LineNumberReader lnr = closer.add2(new LineNumberReader(closer.add2(new FileReader(f))));
					String line;
					while ((line = lnr.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0)
							continue;
						cb.onCallBack(line);
					}
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					closer.close();
				}
			}
		}
	}
	/**
	 * Returns at once if the last full read was within the configured interval, which defaults to
	 * 5 minutes (300,000 ms). Otherwise it merges ignore entries from up to three places, the
	 * catch, not-exception and critical lists, and the saved read positions. Sets only grow, so an
	 * entry removed from a file stays active in this process.
	 */
	public LogFileWatcher readCustomizations() {
		if (System.currentTimeMillis() - lastCustomizationRead < PCNGConfig.getInstance().getConfigAsInt("quavibex.logfilewatcher.custmozation.read.interval.in.min", 5) * 1000L * 60)
			return this;
					
		readIgnoredLines(new File(PCNGConfig.getInstance().getConfig("pcng.ignored.exceptions", "/opt/build/pcng.ignored.exceptions")));
		try {
			if (PCNGConfig.getInstance().isHavingAudioStorage()) {
				readIgnoredLines(PCNGConfig.getInstance().getFullAudioFilePath("pcng.private/pcng.ignored.exceptions"));
			}						
		} catch (Exception e) {
			e.printStackTrace();
		}
		readIgnoredLines(new File("./pcng.ignored.exceptions"));	
		
		readConfigSuppliedFile("pcng.catch.exceptions", new File("/opt/build/pcng.catch.exceptions"), exceptionMsg2Catch);	
		readConfigSuppliedFile("pcng.not.exceptions", new File("/opt/build/pcng.not.exceptions"), notExceptionMsg2Catch);	
		
		readConfigSuppliedFile("pcng.critical.exceptions", new File("/opt/build/pcng.critical.exceptions"), this.veryCriticalexceptions);	
		readConfigSuppliedFile("pcng.less.critical.exceptions", new File("/opt/build/pcng.less.critical.exceptions"), this.lessCriticalexceptions);	

		// A missing or empty save file has length 0, so restoring is skipped.
		if (getLogfilesCheckedToFile().length() > 0) {
			CloseHelper closer = new CloseHelper();
			try {
				ObjectInputStream ois = closer.add2(new ObjectInputStream(closer.add2(new FileInputStream(getLogfilesCheckedToFile()))));
				HashMap<String, LogFileReadInfo> m = (HashMap<String, LogFileReadInfo>)ois.readObject();
				// Saved positions are merged over the in-memory map. Since verifyLogFiles saves
				// after every run, the two normally agree.
				logfilesCheckedTo.putAll(m);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closer.close();
			}
		}
		// Set only after every source has loaded, so an exception from a file read leaves the old
		// time and the next call tries again.
		lastCustomizationRead = System.currentTimeMillis();
		return this;
	}
	/**
	 * Writes the whole position map with Java serialization. A failure is only printed, so
	 * progress from that run can be lost and its lines scanned again.
	 */
	private void saveLogFileCheckedTo() {
		CloseHelper closer = new CloseHelper();
		try {
			ObjectOutputStream oos = closer.add2(new ObjectOutputStream(closer.add2(new FileOutputStream(getLogfilesCheckedToFile()))));
			oos.writeObject(logfilesCheckedTo);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closer.close();
		}
	}
	private File getLogfilesCheckedToFile() {
		// The path comes from config and defaults to a hidden file in the user's home directory.
		return new File(PCNGConfig.getInstance().getConfig("quavibex.log.file.watcher.check.to.save", PCNGUtil.getUserHome() + "/.LogFileWatcher.logfilesCheckedTo"));
	}
	private void readIgnoredLines(File f) {
		readMyFile(f, new CallBack2<String>() {
			@Override
			public void onCallBack(String src) throws Exception {
				addIgnored(src);
			}			
		});
	}

	private boolean checkLatest(final ErrorMessageAccumulator errors, String folder, final String... fileNameREs) {
		return checkLatest(errors, DEFAULT_MAX_LOG_AGE, folder, fileNameREs);
	}
	/**
	 * Checks only the newest file in folder whose name fully matches one of the regexes and that
	 * is younger than maxAge. It returns whether such a file was found, which ends the
	 * numbered-file loop in verifyLogFiles.
	 */
	private boolean checkLatest(final ErrorMessageAccumulator errors, long maxAge, String folder, final String... fileNameREs) {
		//TODO: What if this was rolled over before our LogFileWatcher is started last time...We will miss a log file.
		File latestLogFile = findLatestFile(maxAge, folder, fileNameREs);
		if (latestLogFile != null) {
			doCheck(latestLogFile, errors);
			return true;
		}
		return false;
	}

	/**
	 * listFiles serves only as an iterator here. The filter checks each recent matching file on
	 * the spot and always returns false, so the returned array is empty and is not used.
	 */
	private void checkAll(final ErrorMessageAccumulator errors, final long maxAge, String folder, final String... fileNameREs) {
		new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (System.currentTimeMillis() - f.lastModified() > maxAge)
					return false;
				for (String s : fileNameREs) {
					if (f.getName().matches("^" + s + "$")) {
						doCheck(f, errors);
						break;
					}
				}
				return false;
			}			
		});
	}
	/**
	 * Probes decode-server-0.log.*, decode-server-1.log.* and so on in /tmp, passing the newest
	 * match for each index to checker. It stops at the first index with no file younger than a
	 * day, so a gap in the numbering ends the search.
	 */
	public static void checkDecodeServerLog(CallBack2<File> checker) throws Exception {
		int i = 0;
		while (true) {
			File log = findLatestFile(DEFAULT_MAX_LOG_AGE, "/tmp", "decode-server-" + i + ".log\\..*");
			if (log != null) {
				checker.onCallBack(log);
			} else {
				return;
			}
			i++;
		}
	}

	/**
	 * Resets the counters and collects lines from all files into one accumulator. If anything was
	 * added, a StatusCheckWarningException carries the counts and the text out. The finally block
	 * saves read positions whether the run succeeds, warns or fails, so the next run does not
	 * report the same lines again.
	 */
	public void verifyLogFiles() throws Exception {
		try {
			lastScanTime = System.currentTimeMillis();
			if ("true".equals(System.getProperty("pcng.disable.logfile.watch")))
				return;

			resetCounts();
            ErrorMessageAccumulator errors = new ErrorMessageAccumulator();
            
            // With no specific files, a fixed set of paths and /tmp name patterns is checked in
            // this order. With specific files, each listed file is read with force, which skips
            // the startup-age test.
            if (specificLogFiles == null) {  
            	File f = new File("/opt/jboss/server/default/log/pcng.log"); //TODO: also check pcng.*.log file	
            	doCheck(f, errors);
            	
            	f = new File("/tmp/internet_watch.log");
            	doCheck(f, errors);
            	
        		String tmpLogFolder = "/tmp";
        		checkLatest(errors, tmpLogFolder, "pcng.run.*.log");
        		checkLatest(errors, tmpLogFolder, "pcng.simple.http.file.server.*.log");
        		
        		// Every post-processor log modified within 30 minutes (1,800,000 ms) is checked,
        		// not only the newest one.
        		checkAll(errors, 30 * 60 * 1000, tmpLogFolder, "pcng\\.post\\.processor\\.\\d+\\.log");
        		
        		// The empty loop body is deliberate. Each pass checks index i with any leading
        		// zeros, so i=1 matches id_1 or id_01, and the loop stops at the first index with
        		// no recent file.
        		for (int i = 0; checkLatest(errors, tmpLogFolder, "pcng\\.post\\.processor\\.id_0*" + i + "\\..*.log"); i++); //Yes, put ; here
        		
        		checkDecodeServerLog(new CallBack2<File>() {
					@Override
					public void onCallBack(File log) throws Exception {
						doCheck(log, errors);						
					}        			
        		});
        		
            	f = new File("/opt/jboss/server/default/log/server.log");
            	doCheck(f, errors);
            	
            	f = new File("/var/log/maillog");
            	doCheck(f, errors);
            	
            	checkLatest(errors, "c:/quavibex/log/", "nexiwave_.*\\.log(\\.\\d+)?");
            } else {
            	for (String f : specificLogFiles) {
            		doCheck(new File(f), errors, true);
            	}
            }
    		// length() counts all accumulated text, including info lines such as repeat summaries.
    		if (errors.length() > 0)
    			throw new DisasterRecoveryAgent.StatusCheckWarningException(errorLineCount, veryCriticalCount, lessCriticalCount, errors, lastScanTime);
		} finally {
			saveLogFileCheckedTo();
		}
	}

	/**
	 * Checks a single file under the non-forced rules and throws if anything was accumulated. The
	 * counters are not reset first, so they include earlier runs.
	 */
	public void checkOnce(File f) throws Exception {
		ErrorMessageAccumulator ema = new ErrorMessageAccumulator();
		doCheck(f, ema);
		String errors = ema.toString();
		if (errors.length() > 0)
			throw new DisasterRecoveryAgent.StatusCheckWarningException(errorLineCount, veryCriticalCount, lessCriticalCount, ema, lastScanTime);
	}

	/**
	 * Works through staticChecker with no file and no read state, and with msgOnly true. A
	 * hard-fail line returns its entry instead of throwing, the restart-period skip never applies,
	 * and each call starts with no skip window.
	 */
	public static String findExceptionInLine(String line) {
		/** Use staticChecker since there is no constructor called **/
		staticChecker.readCustomizations();
		return staticChecker.findExceptionInLine(line, null, null, new ObjectHolder<Integer>(0), true);
	}
	
	/**
	 * Returns the catch or critical entry found in the line, or null. The order is: hard-fail
	 * entries; ignore entries, which also set how many following lines to skip; very critical or
	 * not-ignorable lines cancel that window, while other lines inside it use it up one by one; a
	 * very critical entry wins outright; then the optional startup suppression; and finally the
	 * catch-substring scan.
	 */
	private String findExceptionInLine(String line, File logFile, LogFileReadInfo logFileReadInfo, ObjectHolder<Integer> withinIgnoredLines, boolean msgOnly) {
		for (String s : hardFailMessages) {
			if (line.contains(s)) {
				if (msgOnly) {
					return s;
				} else {
					throw new RuntimeException("Found hard fail msg line in " + logFile + ": " + line);
				}
			}
		}

		ObjectHolder<Integer> ignoreFollowingLines = new ObjectHolder();
		//The following makes it so much easier to skip lines belonging to an exception.
		//It also skips other lines, but they are really not so worry any more since an exception needs a heads up already provided as it should be.
		if (isIgnoredContent(line, ignoreFollowingLines)) {
		
			// A null count means the default IGNORED_LINES window. That includes every regex
			// match, since isIgnoredContent does not set the count for patterns. A count of zero
			// leaves any window already running unchanged.
			if (ignoreFollowingLines.value != null) {
				if (ignoreFollowingLines.value > 0)
					withinIgnoredLines.value = ignoreFollowingLines.value;
			} else
				withinIgnoredLines.value = LogFileWatcher.IGNORED_LINES;
			
			return null;
		}
		
		// For example, after an ignored line with the default window, the next 20 lines return
		// null unless one of them holds a very critical or not-ignorable entry. Such a line resets
		// the window to 0 and is examined normally.
		if (isVeryCriticalMsg(line) != null || isNotIgnorableException(line)) {
			withinIgnoredLines.value = 0;
		} else if (withinIgnoredLines.value > 0) {
			withinIgnoredLines.value--;
			return null; //within legal ignored line range. Just skip it.
		}
			
		
		String hasException = isVeryCriticalMsg(line); //Heck, go quick for critical errors :-)
		if (hasException == null) {
			// With this flag on, non-critical lines are dropped while the read info judges the
			// file to be within a restart period. Very critical lines were already returned above.
			if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.ignore.non.critical.exceptions.during.startup", false)) {
				if (logFileReadInfo != null && logFileReadInfo.isLikelyWithinRestartPeriod()) {
					return null; //No critical message found. and it's during restart, cut.
				}
			}
			
			// Every occurrence of each catch substring is tested, and the scan moves to the next
			// substring only after the last occurrence. Example: in "ErrorHandler failed with
			// Error", the "Error" at 0 lies inside "ErrorHandler" (text 0..12 equals it), so it is
			// cancelled. The "Error" at 25 has checkEnd 37, which is past the line end, so it
			// stands and becomes the result.
			for (String s : exceptionMsg2Catch) {
				int i = 0, j;
				while ((j = line.indexOf(s, i)) >= 0) {
					i = j + 1;// Prepare to move another at least one I case this one is found having an error.

					boolean realException = true;

					correctCatch: for (String notException : this.notExceptionMsg2Catch) {
						// Only the first position of s inside notException is considered.
						int k = notException.indexOf(s);
						if (k < 0)
							continue;
						
						// checkStart is where notException would begin if this occurrence of s sat
						// at offset k inside it. A start before 0 or an end past the line cannot
						// match.
						int checkStart = j - k;
						if (checkStart < 0)
							continue;
						
						int checkEnd = checkStart + notException.length();
						if (checkEnd > line.length())
							continue;
							
						if (line.substring(checkStart, checkEnd).equals(notException)) {
							realException = false;
							break correctCatch; // s actually belongs to a string in notExceptionMsg2Catch
						}
					}
					
					if (!realException) {
						continue; // the found string was excluded because it's actually not realException
					}

					hasException = s;
				}
			
				if (hasException != null)
					break;
			}
		}
		return hasException;
	}
	private void doCheck(File logFile, ErrorMessageAccumulator errors) {
		doCheck(logFile, errors, false);
	}
	/**
	 * Skips files named in skippedLogFiles and, unless forced, files last modified more than 10
	 * minutes (600,000 ms) before startup. A file seen for the first time gets a LogFileReadInfo
	 * whose line-date gap is set from config keys under one prefix. If the size equals the size
	 * saved last time, nothing is new and the method returns before opening the file.
	 */
	private void doCheck(File logFile, ErrorMessageAccumulator errors, boolean force) {
		for (String s : skippedLogFiles) {
			if (s.equals(logFile.getName()) || logFile.getName().matches(s))
				return;
		}
		if (!force && logFile.lastModified() < PCNGConfig.PCNG_STARTED_AT - 10 * 60 * 1000)
			return;

		String logfileName = logFile.getAbsolutePath();
		if (logFile.lastModified() > lastModifed)
			lastModifed = logFile.lastModified();
		LogFileReadInfo logFileReadInfo = logfilesCheckedTo.get(logfileName);
		if (logFileReadInfo == null) {
			logFileReadInfo = new LogFileReadInfo(logFile);
			logfilesCheckedTo.put(logfileName, logFileReadInfo);
			long warn4LineDateGap = 0L;
			String configNameLead = "quavibex.in.minute.log.watcher.warn.4.line.date.gap";
			for (String configName : PCNGConfig.getInstance().getAllKnownPropNames(configNameLead)) {
				if (configName.equals(configNameLead)) {
					logFileReadInfo.setWarn4LineDateGap(1000L * 60 * PCNGConfig.getInstance().getConfigAsInt(configName));
				} else {
					// The part after the prefix and one separator character is taken as a
					// file-name start. For example, the prefix followed by ".pcng" gives "pcng".
					String partialFileName = configName.substring(configNameLead.length() + 1);
					if (logFile.getName().startsWith(partialFileName))
						logFileReadInfo.setWarn4LineDateGap(1000L * 60 * PCNGConfig.getInstance().getConfigAsInt(configName), true);
				}
			}
			logFileReadInfo.setWarn4LineDateGap(warn4LineDateGap);
		}
		long logfileSize = logFile.length();
		if (logFileReadInfo.getLastKnownFileSize() == logfileSize)
			return;

		//===Start doing the heavy lifting now
		CloseHelper closer = new CloseHelper();
		try {		
			// onNewRun and onFinishNewRun bracket the read; the finally block makes the closing
			// call even when reading throws.
			logFileReadInfo.onNewRun();

			RandomAccessFile raf = closer.add2(new RandomAccessFile(logFile, "r"));
			// Resumes at the byte offset saved by the previous run; a saved size of 0 reads from
			// the start.
			if (logFileReadInfo.getLastKnownFileSize() > 0) {
				raf.seek(logFileReadInfo.getLastKnownFileSize());
			}
			LineNumberReader lnr = closer.add2(new LineNumberReader(closer.add2(new InputStreamReader(closer.add2(new RandomAccessFileInputStream(raf))))));
			
			RepeatInfo repeatInfo = new RepeatInfo();
			boolean firstError = true;			
			int maxLogMsgSizeInMB = 5;
			long logMsgIgnoredFromLine = -1L;
			String line;
			logger.debug("Found a log file at: " + logfileName + " . Checking from line " + logFileReadInfo.getReadToLineNumber() + "...");
			
			ObjectHolder<Integer> withinIgnoredLines = new ObjectHolder<Integer>(0);
			while ((line = lnr.readLine()) != null) {
				// onNewLine receives the raw line and the reader, so the read info can track
				// position and line dates. Callbacks and matching then work on the trimmed text.
				logFileReadInfo.onNewLine(lnr, line,  errors);
				line = line.trim();
				
				for (CallBack<String> cb : callBackOnNewLines)
					cb.onCallBack(line);
				
				// Passing msgOnly false means a hard-fail line aborts the whole scan with a
				// RuntimeException, which the catch below rethrows as is.
				boolean hasException = findExceptionInLine(line, logFile, logFileReadInfo, withinIgnoredLines, false) != null;
				
				if (hasException) {
				    errorLineCount++;
				    if (firstError) {
				    	firstError = false;
				    }
				    
				    // Severity is tested on the whole line, whichever catch substring matched:
				    // very critical first, then less critical, otherwise plain.
				    boolean isVeryCritical = isVeryCriticalMsg(line) != null;
					if (isVeryCritical)
						veryCriticalCount++;
					else if (isLessCriticalMsg(line) != null)
						lessCriticalCount++;

				    // Once the accumulator holds 5 MB (5,242,880 characters), further errors are
				    // only counted, and the count at the first dropped error is remembered.
				    // Example: if dropping starts at error 100 and the file ends at error 120, the
				    // closing info reports 120-100+1 = 21 lines not appended.
				    if (errors.length() < 1024 * 1024 * maxLogMsgSizeInMB) {
				    	boolean appendActualLogLine = true;
				    	if (isSameLogLine(line, repeatInfo.prevLine)) {
				    		repeatInfo.increase(line);
				    		if (!repeatInfo.isShowActualLogLine())
				    			appendActualLogLine = false;
				    	} else {
				    		repeatInfo.finishRepeat(errors, line);
				    	}
				    	
				    	if (appendActualLogLine)
				    		errors.addError(logfileName, logFileReadInfo.getReadToLineNumber(), line, isVeryCritical);
				    } else
				    	if (logMsgIgnoredFromLine < 0)
				    		logMsgIgnoredFromLine = errorLineCount;
				} else if (withinIgnoredLines.value != null && withinIgnoredLines.value > 0) {
					// A non-error line that opened or sits inside a skip window passes this file
					// and line number to clearPrevErrorBecauseOfIgnoredLine.
					errors.clearPrevErrorBecauseOfIgnoredLine(logfileName, logFileReadInfo.getReadToLineNumber());
				}
			}      
			// Flushes a repeat run that is still open at end of file.
			repeatInfo.finishRepeat(errors, null);
			if (logMsgIgnoredFromLine > 0) {
				errors.addInfo("Log msg already too large. Did not append " + (errorLineCount - logMsgIgnoredFromLine + 1) + " error log lines from " + logFile.getAbsolutePath() + ".");
			}
		} catch (DisasterRecoveryAgent.StatusCheckWarningException scwe) {
			throw scwe;
		} catch (FileNotFoundException fnfe) {
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			logFileReadInfo.onFinishNewRun();
			closer.close();
		}
	}
	private String isVeryCriticalMsg(String line) {
		return contains(this.veryCriticalexceptions, line);
	}
	private String isLessCriticalMsg(String line) {
		return contains(this.lessCriticalexceptions, line);
	}
	private boolean isNotIgnorableException(String line) {
		return contains(this.notIgnorableMessages, line) != null;
	}
	
	/**
	 * Returns the first entry, in set iteration order, that the line contains, or null.
	 */
	private static String contains(Collection<String> coll, String line) {
		for (String s : coll)
			if (line.contains(s))
				return s;
		return null;
	}
	/**
	 * Two lines count as the same if they are equal; if they split into the same number of words,
	 * more than 2, and differ case-insensitively in at most one word; or if both carry the same
	 * LogGroupKey- token. Example: "Failed to fetch 12" and "failed to fetch 13" differ only in
	 * the last word and match. A second differing word stops the count at 2 and falls through to
	 * the key check.
	 */
	private static boolean isSameLogLine(String line1, String line2) {
		if (StringUtil.getInstance().equals(line1, line2))
			return true;
		if (line1 == null || line2 == null)
			return false;
		
		String[] ss1 = line1.split("\\s+");
		String[] ss2 = line2.split("\\s+");
		if (ss1.length == ss2.length && ss1.length > 2 && ss2.length > 2) { //Good enough to check.
			int maxDiff = 2;
			int diffCount = 0;
			for (int i = 0; i < ss1.length; i++) {
				//Words are compared ignoring case, e.g. "Failed extract url" and "failed extract URL"
				if (ss1[i].equalsIgnoreCase(ss2[i])) 
					continue;
				diffCount++;
				if (diffCount >= maxDiff)
					break;
			}
			if (diffCount < 2)
				return true;
		}
		String groupKey1 = getLogGroupKey(line1);
		if (groupKey1 != null && groupKey1.equals(getLogGroupKey(line2)))
			return true;
		return false;
	}
	/**
	 * Returns the text after "LogGroupKey-" up to the next space or the end of the line, so "x
	 * LogGroupKey-abc rest" gives "abc". The marker must appear after position 0.
	 */
	private static String getLogGroupKey(String line) {
		int i = line.indexOf("LogGroupKey-");
		if (i > 0) {
			i += "LogGroupKey-".length();
			int j = line.indexOf(" ", i);
			if (j < 0)
				j = line.length();
			return line.substring(i, j); 
		}
		return null;
	}
	/**
	 * Tests only the trimmed first line of content. Plain substrings are tried first and report
	 * their follow count through the holder. Regex patterns must match the whole line and leave
	 * the holder as it is. Regex errors are swallowed and treated as no match.
	 */
	public boolean isIgnoredContent(String content, ObjectHolder<Integer> ignoreFollowingLines) {
		content = content.trim();
		
		//We only check first line of content
		int i = content.indexOf("\n");
		if (i > 0)
			content = content.substring(0, i).trim();
		
		for (String ignoredContent : ignoredexceptions.keySet()) {
			if (content.contains(ignoredContent)) {
				if (ignoreFollowingLines != null)
					ignoreFollowingLines.value = ignoredexceptions.get(ignoredContent);
				return true;
			}
		}
		try {
			for (Pattern p : ignoredPatterns) {
				if (p.matcher(content).matches())
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	public void addCallBackOnNewLine(CallBack<String> callBackOnNewLine) {
		this.callBackOnNewLines.add(callBackOnNewLine);
	}
	/**
	 * verifyLogFiles calls this at the start of each run; checkOnce does not.
	 */
	public void resetCounts() {
		errorLineCount = 0L;
		veryCriticalCount = 0L;
		lessCriticalCount = 0L;
	}
	/**
	 * Loops forever unless the check.once property is "true". In that case any warning or error is
	 * rethrown and the method returns after one pass. The command-line arguments become the
	 * specific file list. When the clear option is on, the saved positions are deleted before the
	 * first pass, so files are read from the beginning.
	 */
	public static void main(String[] args) throws Throwable {
		PCNGConfig.initStandaloneProcess();
		boolean checkOnce = "true".equals(System.getProperty("check.once"));
		LogFileWatcher watcher = new LogFileWatcher();
		watcher.setSpecificLogFiles(args);
		LogFileCriticalWatcher criticalHelper = new LogFileCriticalWatcher(watcher);
		
		int sleepInSec_Normal = PCNGConfig.getInstance().getConfigAsInt("quavibex.log.file.watch.interval.in.sec", 600);
		int sleepInSec_Critical = PCNGConfig.getInstance().getConfigAsInt("quavibex.log.file.watch.interval.critical.mode.in.sec", 120);
		int sleepInSec = sleepInSec_Normal;
		String critialModeMsg = null;
		if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.clear.logfile.read.to", false)) {
			watcher.getLogfilesCheckedToFile().delete();
			watcher.logfilesCheckedTo.clear();
		}
				
		while (true) {
			try {
				try {
					watcher.logger.info("Checking log files...");
					// Config is re-initialised before customizations are read, so changed paths
					// and intervals apply in the same pass.
					PCNGConfig.getInstance().re_init();
					watcher.readCustomizations();
					watcher.verifyLogFiles();
					watcher.logger.info("Done checking. Seems good.");
				} catch (DisasterRecoveryAgent.StatusCheckWarningException sse) {
					if (checkOnce)
						throw sse;
					watcher.handleStatusCheckWarningException(sse);
				} catch (Throwable th) {
					if (checkOnce)
						throw th;
					th.printStackTrace();
				}
				// Runs on every pass, so a full accumulation is mailed even in a pass that found
				// nothing new.
				watcher.clearAccumulation();

				//After clear errors, do we need sense critical environment
				criticalHelper.examine();
				// A non-null message switches the sleep from the normal interval (default 600 s)
				// to the critical one (default 120 s).
				critialModeMsg = criticalHelper.checkInCriticalMode();
				if (critialModeMsg != null) {
					sleepInSec = sleepInSec_Critical;
				} else {
					sleepInSec = sleepInSec_Normal;
				}
			} catch (Exception e) {
				if (checkOnce)
					throw e;
				e.printStackTrace();
			}
			if (checkOnce)
				return;
			watcher.logger.info("Done checking. Sleep for " + sleepInSec + " seconds. " + (critialModeMsg == null ? "" : critialModeMsg));
			Thread.sleep(sleepInSec * 1000L);
		}
	}
	/**
	 * Starts an accumulation at the current scan time on the first warning, adds this warning, and
	 * mails a summary straight away if the accumulation is now full.
	 */
	public void handleStatusCheckWarningException(DisasterRecoveryAgent.StatusCheckWarningException sse) throws Exception {
		if (errorAccumulation == null) {
			errorAccumulation = new LogAccumulation(lastScanTime);
		}
		errorAccumulation.accu(sse);
		clearAccumulation();
	}
	/**
	 * Does nothing until the accumulation reports full. The subject gives the very critical count
	 * if any, otherwise the less critical count, then the total, plus an optional configured
	 * suffix. The body is a short HTML header with the time elapsed since accumulation began,
	 * followed by the accumulated messages. The accumulation is cleared only after the mail call
	 * returns, so a failed send keeps it for the next pass.
	 */
	private void clearAccumulation() throws Exception {
		if (errorAccumulation == null)
			return;
		
		if (errorAccumulation.isFull()) {
			String overview = "Found error in log: " + errorAccumulation.errorCount + " errors";
			
			if (errorAccumulation.veryCriticalErrorCount > 0) {
				overview = "!!!CRITICAL ERRORS: " + errorAccumulation.veryCriticalErrorCount + " - " + overview;
			} else if (errorAccumulation.lessCriticalErrorCount > 0) {
				overview = "Critical-Less: " + errorAccumulation.lessCriticalErrorCount + " - " + overview;
			}
			String s = PCNGConfig.getInstance().getConfig("quavibex.log.watcher.email.append");
			if (!StringUtil.getInstance().isEmpty(s))
				overview += " - " + s;


			long age = System.currentTimeMillis() - errorAccumulation.accumulateStart;

			String subj = overview;
			String content = "<html><head><style>body, div, p {font-family:monospace;}</style></head>";
			
			if (errorAccumulation.veryCriticalErrorCount > 0)
				content += CRITICAL_SECTION_START + overview + "</div>";
			else
				content += "<div>" + overview + "</div>";

			content += "<div>for last " + TimeDisplayUtil.toLengthString(age, TimeDisplayUtil.HUMAN_READABLE) + "</div><br/><br/>";

			content += "</html>";

			// This exact content type makes createNewLine use <br/> separators.
			sendCritcalEmail(subj, content, errorAccumulation.toHtmlMessage(), "text/html; charset=ISO-8859-1");
			
			errorAccumulation = null;
		}
	}
	public void sendCritcalEmail(String subject, String content) throws Exception {
		sendCritcalEmail(subject, content, null, null);
	}
	/**
	 * Logs the alert with the "Ignorable Exception: -" prefix. That prefix contains an entry on
	 * the ignore list, so such a log line is ignored when it is scanned. Extra CC recipients come
	 * from a semicolon-separated config value. The subject gets the host name in front and a tag
	 * when no server process is found, and the large message and JVM id are appended with
	 * separators suited to the content type.
	 */
	private void sendCritcalEmail(String subject, String content, String largeLogMsg, String contentType) throws Exception {
		logger.warn("Ignorable Exception: -" + subject + ": " + content);
		
		Mail m = new Mail("no_track");
		if (contentType == null)
			m.setAsPlainText();
		else
			m.setContentType(contentType);
		m.setFrom("support@mail.example");
		m.addTo("critical@mail.example");
		String extraLogWarningRecipients = PCNGConfig.getInstance().getConfig("slave.shared.config.extra.log.warning.recipients");
		if (!StringUtil.getInstance().isEmpty(extraLogWarningRecipients))
		{
			for (String s : extraLogWarningRecipients.split(";"))
				m.addCC(s);
		}
		subject = PCNGUtil.getHostName() + ": " + subject;
		if (!isServerInstance())
			subject += " - likely slave instance";
		
		m.setSubject(subject);
		
		if (largeLogMsg != null)
			content += createNewLine(contentType) + largeLogMsg;
		
		content += createNewLine(contentType) + createNewLine(contentType) + PCNGUtil.getJVMId();
		m.setContent(content);
		
		EmailService.getInstance().sendMail(m);
	}
	/**
	 * Counts processes whose command line matches the server main class, using pgrep piped to wc.
	 * The result is cached after the first successful run. A failed run gives false and is tried
	 * again on the next call.
	 */
	private boolean isServerInstance() {
		if (isJBossRunning == null) {
			try {
				isJBossRunning = Integer.parseInt(CommandRunnerUtil.execute4Output(new ExternalCmd(true, "pgrep -f org.jboss.Main | wc -l")).trim()) > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isJBossRunning != null)
			return isJBossRunning;
		return false;
	}
	/**
	 * Only this exact content-type string gets HTML breaks; any other value, including null, gets
	 * a newline.
	 */
	private static String createNewLine(String contentType) {
		return "text/html; charset=ISO-8859-1".equals(contentType) ? "<br/>" : "\n";
	}
	public long getErrorLineCount() {
		return errorLineCount;
	}
	public long getVeryCriticalCount() {
		return veryCriticalCount;
	}
	public long getLessCriticalCount() {
		return lessCriticalCount;
	}
	/**
	 * Returns the most recently modified file whose name fully matches any of the regexes, or
	 * null. A maxAge of 0 or less turns the age limit off. The filter only records the best
	 * candidate and rejects every file.
	 */
	public static File findLatestFile(final long maxAge, String folder, final String... fileNameREs) {
		final ObjectHolder<File> latestFile = new ObjectHolder<File>();
		new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (maxAge > 0 && System.currentTimeMillis() - f.lastModified() > maxAge) {
					return false;
				}
				for (String s : fileNameREs) {
					if (f.getName().matches("^" + s + "$")) {
						if (latestFile.value == null || latestFile.value.lastModified() < f.lastModified())
							latestFile.value = f;
					}
				}
				return false;
			}			
		});
		return latestFile.value;
	}
	/**
	 * doCheck compares each entry to the file name exactly and also uses it as a regex against the
	 * name.
	 */
	public void addSkippedLogFile(String name) {
		skippedLogFiles.add(name);
	}
	public String[] getSpecificLogFiles() {
		return specificLogFiles;
	}
	public void setSpecificLogFiles(String[] specificLogFiles) {
		this.specificLogFiles = specificLogFiles;
	}
}
