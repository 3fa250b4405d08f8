package com.filter.more.bean;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One sticker of the edit as the user picked it: its frames and whether they play as an animation.
 */
public class StickerRenderBean {
    public final List<Bitmap> bitmaps;
    public final boolean isGif;

    public StickerRenderBean(List<Bitmap> bitmaps, boolean isGif) {
        this.bitmaps = bitmaps;
        this.isGif = isGif;
    }
}
