/*
 * Gives each thread its own JobLogger for saving notes. setJobLogger stores one in a ThreadLocal
 * and getJobLogger returns it, or, when none is set, a shared logger that only writes the note to
 * the debug log.
 */
package com.fenvaza.batch;

import org.apache.log4j.Logger;

public interface JobLogger {
	public void saveNotes(String note) throws Exception;

	public static class Util {
		private static ThreadLocal<JobLogger> threadLocalJobLogger = new ThreadLocal<JobLogger>();

		private final static Logger logger = Logger.getLogger(Util.class);

		private static final JobLogger dummy_logger = new JobLogger() {
			@Override
			public void saveNotes(String note) {
				if(logger.isDebugEnabled()) {
					logger.debug("No current job logger in thread. Msg was: " + note);
				}
			}
		};

		public static JobLogger getJobLogger() {
			JobLogger jl = threadLocalJobLogger.get();
			if(jl != null) {
				return jl;
			}
			return dummy_logger;
		}

		public static void setJobLogger(JobLogger jl) {
			// Passing null clears the thread's entry, so getJobLogger falls back to the debug-only
			// logger.
			threadLocalJobLogger.set(jl);
		}
	}
}
