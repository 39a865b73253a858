package com.fenvaza.util;

/**
 * Double-checked locking: the check runs without a lock, and again under the lock before the
 * work is done, so the work runs once even when several threads get there together.
 */
public class DoubleCheckSynchronizer {
	private static final DoubleCheckSynchronizer instance = new DoubleCheckSynchronizer();

	public static DoubleCheckSynchronizer getAnInstance() {
		return instance;
	}

	/**
	 * A failure of perform() is thrown on: unchecked as it is, checked ones wrapped in a
	 * RuntimeException.
	 */
	public void doDoubleCheck(Object lock, DoubleChecker checker) {
		if (!checker.need2Perform()) {
			return;
		}
		synchronized (lock) {
			if (checker.need2Perform()) {
				try {
					checker.perform();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public interface DoubleChecker {
		public boolean need2Perform();

		public void perform() throws Exception;
	}
}
