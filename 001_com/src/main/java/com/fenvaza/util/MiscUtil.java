/*
 * Classifies the current time as quiet or not, using Calendar's default time zone.
 */
package com.fenvaza.util;

import java.util.Calendar;

public class MiscUtil {

    /** Check if it's sleepy hour: hours 0 to 5 every day, and hours 0 to 7 on Sat, Sun */
    public static boolean isSleepyTime() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs from 0 to 23, so this covers 00:00 through 05:59 every day. Saturdays
        // and Sundays extend the range to 07:59.
        if (hour <= 5) {
            return true;
        }

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            if (hour <= 7) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNoneBusyTime() {
        if (isSleepyTime()) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Adds 21:00 to 23:59 on top of the sleepy hours.
        if (hour > 20) {
            return true;
        }

        return false;
    }

}
