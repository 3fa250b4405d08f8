/*
 * Same rows as the trim bar, with its default row layout and width rule.
 */
package com.video.editor.adapter;

import android.content.Context;

/** The split bar's thumbnails: rows as on the trim bar. */
public class VideoSplitRvAdapter extends VideoTrimRvAdapter {

    public VideoSplitRvAdapter(Context context, int itemSize) {
        super(context, itemSize);
    }
}
