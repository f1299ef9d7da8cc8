/*
 * Turns milliseconds into a minutes-and-seconds label.
 */
package com.mivorio.dev540217.app737912;

import java.util.Locale;

/**
 * Formats a position or duration in ms as m:ss, e.g. 0 as "0:00" and 75000 as "1:15".
 */
public class TimeFormatter {
    public static String format(int millis) {
        // Integer division truncates: 1999 ms shows as "0:01", and an hour shows as "60:00"
        // because minutes never roll into hours.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
