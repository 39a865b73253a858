/*
 * Pairs a start instant and a time-zone ID with a duration; the nested Util reads only those
 * getters to compute the expected end and a zone-local start date.
 */
package com.fenvaza.businessobjects;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public interface TimeStart_Duration extends TimeDuration2
{
	public abstract Date getStartDateTime();

	public abstract String getZone();

	class Util
	{
		public static Calendar getExpectedEndTime(TimeStart_Duration timeDuration)
		{
			// Uses the JVM default zone; for example, a 09:30 start with 1 hour 45 minutes yields
			// 11:15.
			Calendar cal = Calendar.getInstance();
			cal.setTime(timeDuration.getStartDateTime());
			cal.add(Calendar.HOUR, timeDuration.getDurationHours());
			cal.add(Calendar.MINUTE, timeDuration.getDurationMinutes());
			return cal;
		}

		public static String getStartDateString(TimeStart_Duration timeDuration)
		{
			// An unknown zone ID falls back to GMT; MONTH is zero-based, hence the +1, and the
			// result has no zero padding.
			TimeZone tz = TimeZone.getTimeZone(timeDuration.getZone());
			Calendar cal = Calendar.getInstance(tz);
			cal.setTimeInMillis(timeDuration.getStartDateTime().getTime());

			return (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
		}

	}
}
