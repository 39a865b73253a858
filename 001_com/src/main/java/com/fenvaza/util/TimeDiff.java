package com.fenvaza.util;

/**
 * A length of time, shown the compact way of TimeDisplayUtil.
 */
public class TimeDiff {
	private final long ms;

	public TimeDiff(long ms) {
		this.ms = ms;
	}

	@Override
	public String toString() {
		return TimeDisplayUtil.toLengthString(ms);
	}
}
