/*
 * Logging contract: settable log4j level, level checks and varargs messages at four levels.
 */
package com.fenvaza.util;

import org.apache.log4j.Level;

public interface LoggerFace {
	public void setLevel(Level level);
	public Level getLevel();
	boolean isEnabled(Level level);
	boolean isDebugEnabled();
	
	void debug(Object... msg);
	void info(Object... msg);
	void warn(Object... msg);
	void error(Object... msg);
}
