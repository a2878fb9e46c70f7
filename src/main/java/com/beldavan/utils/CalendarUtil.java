package com.beldavan.utils;

import java.util.Locale;

/**
 * Time formatting for the reports screen.
 */
public class CalendarUtil {

    /**
     * Seconds as hours, minutes and seconds: 3725 gives "1:02:05".
     */
    public static String convertSecondsToHourMinutesSeconds(int seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
