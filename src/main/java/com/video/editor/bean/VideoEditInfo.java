/*
 * Plain holder read by the strip adapters; its bitmap stays null until a frame is assigned.
 */
package com.video.editor.bean;

import android.graphics.Bitmap;

/**
 * One thumbnail of a timeline strip: its place in the strip, the time it shows (ms) and its frame.
 */
public class VideoEditInfo {
    public int index;
    public long time;
    public Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }
}
