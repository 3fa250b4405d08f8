/*
 * Answers device questions for the export from android.os.Build. The one check compares the
 * manufacturer string ignoring case.
 */
package com.filter.mp4compose.utils;

import android.os.Build;

/** What the export needs to know of the device. */
public class ConfigUtils {

    /** Xiaomi's gallery shows only DCIM/Camera, so the export writes there on its phones. */
    public static boolean isXiaomiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
