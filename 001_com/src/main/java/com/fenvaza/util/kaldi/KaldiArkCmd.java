/*
 * Runs one pass over an ark reader's entries, calling the subclass hooks in a fixed order:
 * beforeAllEntries, then processEntry for each entry, then afterAllEntries, with afterProcessing
 * in a finally. When duplicate filtering is on and the reader is not sorted, an entry whose
 * utterance id was already seen is dropped. A watch list can hold back processing until the first
 * watched id turns up. Progress is logged to stderr. peek lazily loads every entry through a
 * separate reader from createNew, so subclasses can look ahead by index without moving the main
 * reader.
 */
package com.fenvaza.util.kaldi;

import com.fenvaza.util.kaldi.io.ArkDataReader;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.payload.Payload;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class KaldiArkCmd<T extends Payload> implements Runnable {

	private ArkDataReader<T> arkReader;
	private int uttIndex;

	private HashSet<String> uttId2Watch = new HashSet<String>();
	private boolean processStarted;
	private boolean filterDuplicate = true;
	private HashSet<String> processedUttIds = new HashSet<String>();

	/**
	 * Volatile because peek uses double-checked locking; the list is published only once it is
	 * fully loaded.
	 */
	private volatile ArrayList<ScpEntry<T>> peekableScpEntries;
	private int progressReportPer = 1000;
	private int progressReportPerSeconds = 30;

	public KaldiArkCmd(ArkDataReader<T> arkReader) {
		this.arkReader = arkReader;
	}

	/**
	 * Runnable.run cannot throw checked exceptions, so they are wrapped in RuntimeException;
	 * runtime exceptions pass through unchanged.
	 */
	public final void run() {
		try {
			doRun();
		} catch (RuntimeException ee) {
			throw ee;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected ScpEntry<T> peek(int uttIndex) throws Exception {
		if (peekableScpEntries == null) {
			synchronized (this) {
				if (peekableScpEntries == null) {
					ArrayList<ScpEntry<T>> loaded = new ArrayList<ScpEntry<T>>();
					// A fresh reader is used so arkReader's position is untouched; the whole input
					// is held in memory.
					ArkDataReader<T> dp = arkReader.createNew();
					ScpEntry<T> entry = null;
					while ((entry = dp.next()) != null) {
						loaded.add(entry);
					}
					peekableScpEntries = loaded;
				}
			}
		}
		// An index past the end returns null rather than throwing.
		if (uttIndex >= peekableScpEntries.size()) {
			return null;
		}
		return peekableScpEntries.get(uttIndex);
	}

	protected final void doRun() throws Exception {
		try {
			uttIndex = 0;
			beforeAllEntries();
			ScpEntry<T> entry = null;
			long startTime = System.currentTimeMillis();
			long lastReportTime = startTime;
			while ((entry = arkReader.next()) != null) {
				try {
					// Sorted readers skip this check, and processedUttIds keeps every id seen, so
					// memory grows with the input.
					if (this.filterDuplicate && !arkReader.isSorted()) {
						if (processedUttIds.contains(entry.getUttId())) {
							// only the first copy of an utterance id is processed
							log("Ignore duplicate " + entry.getUttId());
							continue;
						}
						processedUttIds.add(entry.getUttId());
					}
					if (skipIgnoredEntries()) {
						// With an empty watch set nothing is skipped. Once a watched id is
						// reached, processStarted stays true and every later entry is processed,
						// watched or not.
						if (!processStarted && uttId2Watch.size() > 0) {
							if (!uttId2Watch.contains(entry.getUttId())) {
								continue;
							} else {
								processStarted = true;
							}
						}
					}
					// Returning false ends the loop early; afterAllEntries still runs.
					if (!this.processEntry(entry)) {
						break;
					}

					// With the defaults, a report is logged only at index 1000, 2000 and so on,
					// and only if more than 30 s have passed since the last one; e.g. 50000 ms
					// elapsed at index 1000 gives 50.0 ms/entry.
					if (uttIndex > 0
							&& uttIndex % progressReportPer == 0
							&& (System.currentTimeMillis() - lastReportTime) > progressReportPerSeconds * 1000) {
						float speed = (System.currentTimeMillis() - startTime)
								* 1F / (uttIndex);
						log("Processed " + uttIndex + " entries. Speed: "
								+ speed + "ms/entry");
						lastReportTime = System.currentTimeMillis();
					}
				} finally {
					// Runs for duplicates, skipped entries and the break too, so uttIndex counts
					// every entry read, not only the processed ones.
					uttIndex++;
				}
			}
			afterAllEntries();
		} finally {
			// Runs even when a hook throws, whereas afterAllEntries runs only after a normal end
			// of the loop.
			afterProcessing();
		}
	}

	/**
	 * Return false to turn off the watch-list filter.
	 */
	protected boolean skipIgnoredEntries() {
		return true;
	}

	protected abstract void beforeAllEntries() throws Exception;

	protected abstract boolean processEntry(ScpEntry<T> entry) throws Exception;

	protected abstract void afterAllEntries() throws Exception;

	protected void afterProcessing() throws Exception {

	}

	protected void log(String s) {
		System.err.println(s);
	}

	public void addUttId2Watch(String uttId) {
		uttId2Watch.add(uttId);
	}

	public int getProgressReportPer() {
		return progressReportPer;
	}

	public void setProgressReportPer(int progressReportPer) {
		this.progressReportPer = progressReportPer;
	}

	public int getCurrentUttIndex() {
		return uttIndex;
	}

	protected void setArkReader(ArkDataReader<T> arkReader) {
		this.arkReader = arkReader;
	}

	public ArkDataReader<T> getArkReader() {
		return arkReader;
	}

	public boolean isFilterDuplicate() {
		return filterDuplicate;
	}

	public void setFilterDuplicate(boolean filterDuplicate) {
		this.filterDuplicate = filterDuplicate;
	}

	public void setMultiThreadOperationsNow(
			boolean multiThreadOperationFromNow) {
		this.arkReader.setMultiThreadOperationsNow(multiThreadOperationFromNow);
	}
}
