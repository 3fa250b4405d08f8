/*
 * The frame list is created with the object and filled through getBitmaps; frameCount is set
 * separately, so nothing ties it to the list's size.
 */
package com.video.editor.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker of a sticker list: its frames (one for a still sticker) and how many it has.
 */
public class StickerInfo {
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private int frameCount;

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }
}
