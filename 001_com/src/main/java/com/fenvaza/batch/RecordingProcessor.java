/*
 * Declares a check of whether a tracking id is being processed, and keeps one process-wide default
 * implementation in a static field that stays null until something sets it.
 */
package com.fenvaza.batch;

public interface RecordingProcessor {

	public boolean isInProcessing(long trackingId) throws Exception;

	public static class Util {
		private static RecordingProcessor defaultRecordingProcessor;

		public static RecordingProcessor getDefaultRecordingProcessor() {
			return defaultRecordingProcessor;
		}
		public static void setDefaultRecordingProcessor(
				RecordingProcessor defaultRecordingProcessor) {
			RecordingProcessor.Util.defaultRecordingProcessor = defaultRecordingProcessor;
		}
	}
}
