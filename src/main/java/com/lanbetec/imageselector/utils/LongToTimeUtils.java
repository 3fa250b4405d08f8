/*
 * Formats a duration for display; minutes are not capped, so 3,600,000 ms gives "60:00".
 */
package com.lanbetec.imageselector.utils;

import java.util.Locale;

public class LongToTimeUtils {

    /** Milliseconds as "mm:ss", e.g. 75500 gives "01:15". */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
