/*
 * One static helper that scales a bitmap and keeps its proportions.
 */
package com.video.editor.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers of the sticker and bubble lists.
 */
public class BitmapUtils {

    /**
     * A copy of the bitmap scaled to fit a size x size square (its longer side becomes size),
     * smoothed if filter is set; null for a null bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, boolean filter) {
        if (bitmap == null) {
            return null;
        }
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A 400x200 bitmap with size 100 gives scale 0.25 and so 100x50. Math.max keeps a thin
        // side from rounding to 0: 1000x1 gives 100x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
    }
}
