package com.rallaria.pandora.srp.util;

import java.util.Locale;

public class DateUtil {
    /** 65 gives "01:05"; an hour or more gives "1:01:05". */
    public static String getVideoRecordDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
