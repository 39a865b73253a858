package com.fenvaza.util;

/**
 * Writes lengths of time (in ms) for people to read.
 */
public class TimeDisplayUtil {
	/** The largest unit that isn't zero and the one below it unless zero: "1h 2m", "1h", "45s", "750ms". */
	private static final int COMPACT = 0;
	/** Every unit that isn't zero, down to ms: "1h 2m 3s 4ms". */
	public static final int COMPACT_DISPLAY_ALL = 1;
	/** Every unit that isn't zero, spelt out: "1 hour 2 minutes 3 seconds 4 milliseconds". */
	public static final int HUMAN_READABLE = 2;

	private static final long[] UNIT_MS = { 24 * 3600000L, 3600000L, 60000L, 1000L, 1L };
	private static final String[] SHORT = { "d", "h", "m", "s", "ms" };
	private static final String[] LONG = { " day", " hour", " minute", " second", " millisecond" };

	public static String toLengthString(long ms) {
		return toLengthString(ms, COMPACT);
	}

	public static String toLengthString(long ms, int style) {
		StringBuilder sb = new StringBuilder(ms < 0 ? "-" : "");
		long left = Math.abs(ms);
		int first = -1;
		int shown = 0;
		for (int i = 0; i < UNIT_MS.length && (style != COMPACT || first < 0 || i <= first + 1); i++) {
			long n = left / UNIT_MS[i];
			left %= UNIT_MS[i];
			if (n == 0)
				continue;
			if (first < 0)
				first = i;
			if (shown++ > 0)
				sb.append(' ');
			sb.append(n).append(style == HUMAN_READABLE ? LONG[i] + (n == 1 ? "" : "s") : SHORT[i]);
		}
		if (shown == 0)
			sb.append(style == HUMAN_READABLE ? "0 milliseconds" : "0ms");
		return sb.toString();
	}

	/** The exact ms with the full breakdown: "3723004ms (1h 2m 3s 4ms)". */
	public static String toLengthString4Debug(long ms) {
		return ms + "ms (" + toLengthString(ms, COMPACT_DISPLAY_ALL) + ")";
	}
}
