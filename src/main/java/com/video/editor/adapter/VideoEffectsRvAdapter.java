/*
 * Binds rows the same way as the trim strip, but with the effects panel's row layout. Rows are
 * added one at a time, and are later either dropped alone or dropped with their bitmaps freed.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import com.video.editor.bean.VideoEditInfo;
import com.video.editor.coom.R;

/**
 * The thumbnails of the effects panel's strip, one cell each, in the order they arrive. A cell is
 * thumbWidth px wide, or as many px wide as its thumbnail when thumbWidth is 0.
 */
public class VideoEffectsRvAdapter extends VideoTrimRvAdapter {

    public VideoEffectsRvAdapter(Context context, int thumbWidth) {
        super(context, thumbWidth, R.layout.fx_thumb_item_layout);
    }

    public void addEditInfo(VideoEditInfo info) {
        addInfo(info);
    }

    /** Drops the thumbnails (their bitmaps stay for the cells still showing them). */
    public void clear() {
        clearInfos();
    }

    /** Drops the thumbnails and frees their bitmaps; the strip must not show them any more. */
    public void release() {
        // A row whose frame has not been set has a null bitmap and is skipped; every other bitmap
        // is recycled before the list is emptied.
        for (VideoEditInfo info : infos) {
            Bitmap bitmap = info.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        infos.clear();
    }
}
