package com.dalvolin.common.util;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * This class contains utility methods for manipulating date and time values.
 */
public class TimeUtils {

    /**
     * The UTC time zone.
     */
    public static final TimeZone UTC = new SimpleTimeZone(0, "UTC");

    /**
     * The CST (UTC+8) time zone.
     */
    public static final TimeZone CST = new SimpleTimeZone(8 * 3600 * 1000, "CST");

    /**
     * Converts a date and time value to a day number.
     *
     * @param date The date and time value in milliseconds.
     * @return The day number, starting from 0.
     */
    public static int toDayNumber(long date) {
        // Integer division by 86,400,000 rounds toward zero, so dates before the epoch land on day
        // 0 or above their true day.
        return (int) (date / (24 * 60 * 60 * 1000));
    }

    /**
     * Returns a Calendar object set to the given date and time.
     *
     * @param date The date and time value in milliseconds.
     * @return A Calendar object set to the given date and time.
     */
    public static Calendar calendarOf(long date) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(date);
        return result;
    }

    /**
     * Returns the day number of the current date and time in UTC+8.
     *
     * @return The day number, starting from 0.
     */
    public static int currentDayNumber() {
        // Shifting by 28,800,000 ms before dividing makes days roll over at midnight UTC+8, not
        // UTC.
        long now = System.currentTimeMillis() + 28800000; // 8 hours
        return toDayNumber(now);
    }

    /**
     * Formats the given Calendar object to a string value
     *
     * @param cal   The Calendar object to format.
     * @param flags The format flags.
     * @return The formatted string.
     */
    public static String format(Calendar cal, int flags) {
        StringBuilder result = new StringBuilder(64);
        boolean flag1 = (flags & 0x1) != 0;
        if (flag1) {
            // A year of 10 or more is not padded or truncated, so 2024 prints as "2024".
            appendTwoDigits(result, cal.get(Calendar.YEAR)).append('-');
            // Calendar months start at 0, so 1 is added to give 1 to 12.
            appendTwoDigits(result, cal.get(Calendar.MONTH) + 1).append('-');
            appendTwoDigits(result, cal.get(Calendar.DATE));
        }
        boolean flag2 = (flags & 0x2) != 0;
        if (flag2) {
            if (flag1) {
                result.append(' ');
            }
            appendTwoDigits(result, cal.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwoDigits(result, cal.get(Calendar.MINUTE)).append(':');
            appendTwoDigits(result, cal.get(Calendar.SECOND));
        }
        boolean flag3 = (flags & 0x4) != 0;
        if (flag3) {
            if (flag1 || flag2) {
                result.append(' ');
            }
            // Only the standard offset is used, in whole hours: DST is ignored and +5:30 prints as
            // "+5".
            int offsetHours = (cal.get(Calendar.ZONE_OFFSET) / 3600000);
            if (offsetHours >= 0) {
                result.append('+');
            }
            result.append(offsetHours);
        }
        return result.toString();
    }

    /**
     * Appends a two-digit zero-padded representation of the given integer value to the StringBuilder.
     *
     * @param dest The StringBuilder to append to.
     * @param intValue The integer value to append.
     * @return The StringBuilder with the appended value.
     */
    private static StringBuilder appendTwoDigits(StringBuilder dest, int intValue) {
        // Values of 100 or more are appended whole, and negative values get a zero in front of the
        // minus sign.
        if (intValue < 10) {
            dest.append('0');
        }
        dest.append(intValue);
        return dest;
    }
}
