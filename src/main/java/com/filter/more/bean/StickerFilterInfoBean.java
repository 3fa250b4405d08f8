/*
 * A plain data holder with public mutable fields and no logic. Whoever fills it sets every field
 * directly, and the export reads them as they stand, with no checks.
 */
package com.filter.more.bean;

import android.graphics.Bitmap;

import java.util.List;

/**
 * What the export draws of one sticker: its rectangle on the preview's container (pixels, counted
 * from the bottom left, as GL counts), its time on the edit (ms), its frames (animated if isGif)
 * and its turn (degrees, clockwise).
 */
public class StickerFilterInfoBean {
    public int leftBottomX;
    public int leftBottomY;
    public int stickerViewWidth;
    public int stickerViewHeight;
    public long startTimeMs;
    public long endTimeMs;
    public boolean isGif;
    public List<Bitmap> bitmapList;
    public float bitmapRotation;
}
