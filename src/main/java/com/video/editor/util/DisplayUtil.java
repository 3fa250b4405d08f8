/*
 * Static dp and px conversions using the system display density, rounded to the nearest pixel or
 * dp.
 */
package com.video.editor.util;

import android.content.res.Resources;

/**
 * Converts between dp and pixels with the screen's density.
 */
public class DisplayUtil {

    /**
     * Adding 0.5 before the cast rounds: 5 dp at density 1.5 gives 8 px.
     */
    public static int dipToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(float px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
