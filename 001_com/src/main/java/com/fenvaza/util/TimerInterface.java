package com.fenvaza.util;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The shared timer of the process. Util.getTimer() gives the timer itself; Util.schedule runs an
 * Executable on it, handed to the timer invoker when one is set so that the timer thread is not
 * held up by the job.
 */
public interface TimerInterface {

	public static class Util {
		private static final Logger logger = Logger.getLogger(TimerInterface.class);
		private static final Timer timer = new Timer("PCNG-Timer", true);
		private static volatile ObjectCallBack<Runnable, Void> timerInvoker;

		public static Timer getTimer() {
			return timer;
		}

		public static void setTimerInvoker(ObjectCallBack<Runnable, Void> invoker) {
			timerInvoker = invoker;
		}

		public static void schedule(Executable job, long delay) {
			timer.schedule(toTimerTask(job), delay);
		}

		public static void schedule(Executable job, long delay, long period) {
			timer.schedule(toTimerTask(job), delay, period);
		}

		private static TimerTask toTimerTask(final Executable job) {
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						job.run();
					} catch (Exception e) {
						logger.warn("Timer job failed: " + job, e);
					}
				}
			};
			return new TimerTask() {
				@Override
				public void run() {
					ObjectCallBack<Runnable, Void> invoker = timerInvoker;
					if (invoker == null) {
						r.run();
						return;
					}
					try {
						invoker.get(r);
					} catch (Exception e) {
						logger.warn("Timer invoker refused the job, running it on the timer thread: " + job, e);
						r.run();
					}
				}
			};
		}
	}
}
