/*
 * Wraps a log4j Logger and raises each message's level by a per-thread step count, which the
 * static escalate methods set around a block of work. realLog escalates the level and drops the
 * call if the result is below the logger's effective level. Otherwise it joins the arguments with
 * newlines and passes a trailing Throwable on separately.
 */
package com.fenvaza.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EscalatingLogger implements LoggerFace {

	private static ThreadLocal<Integer> escalateThreadLocal = new ThreadLocal<>();

	private Logger realLogger = null;

	public EscalatingLogger(Class claz) {

		realLogger = Logger.getLogger(claz);

	}

	private int getEscalateLevel() {

		if (escalateThreadLocal != null) {

			if (escalateThreadLocal.get() != null) {

				return escalateThreadLocal.get();

			}

		}

		return 0;

	}


	private Level escalate(Level level) {

		int el = getEscalateLevel();

		if (el != 0) {

			// Each step adds DEBUG's int value, capped at FATAL. For example, INFO with one step
			// becomes 20000 + 10000 = 30000, which is WARN.
			level = Level.toLevel(Math.min(level.toInt() + el * Level.DEBUG.toInt(), Level.FATAL.toInt()));

		}

		return level;

	}

	@Override
	public void debug(Object... s) {

		realLog(Level.DEBUG, s);

	}

	@Override
	public void info(Object... s) {

		realLog(Level.INFO, s);

	}

	@Override
	public void warn(Object... s) {

		realLog(Level.WARN, s);

	}


	@Override
	public void error(Object... s) {

		realLog(Level.ERROR, s);

	}


	private void realLog(Level origLevel, Object... s) {

		Level sLevel = escalate(origLevel);

		if (!sLevel.isGreaterOrEqual(realLogger.getEffectiveLevel())) {

			return;

		}

		Throwable t = null;

		StringBuilder msg = new StringBuilder();

		for (int i=0; i<s.length; i++) {

			// A Throwable is taken as the exception only in the last position; anywhere else it is
			// appended as text.
			if (i==s.length-1 && s[i] instanceof Throwable) {

				t = (Throwable) s[i];

				break;

			}

			if (i>0) {

				msg.append("\n");

			}

			msg.append(s[i]);

		}

		realLogger.log(sLevel, msg.toString(), t);

	}


	public static <T> T escalate(Executable_WithReturn<T> e) throws Exception {

		return escalate(1, e);

	}


	public static <T> T escalate(int level, Executable_WithReturn<T> e) throws Exception {

		// Escalation applies only to code run inside e on this thread. The finally block clears
		// it, so a nested call does not restore the outer level.
		escalateThreadLocal.set(level);

		try {

			return e.run();

		} finally {

			escalateThreadLocal.set(null);

		}

	}


	@Override
	public boolean isDebugEnabled() {

		// Checks the escalated DEBUG level, so the answer matches what debug() would log.
		return realLogger.isEnabledFor(escalate(Level.DEBUG));

	}


	@Override
	public void setLevel(Level l) {

		realLogger.setLevel(l);

	}


	@Override
	public Level getLevel() {

		return realLogger.getLevel();

	}

	@Override
	public boolean isEnabled(Level l) {

		return realLogger.isEnabledFor(l);

	}

}
