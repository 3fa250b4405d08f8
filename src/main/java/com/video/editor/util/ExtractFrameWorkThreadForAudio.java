/*
 * Only fixes the parent's arguments: px sizes, a private copy of the clip list, indices from 0,
 * the start time and times in the file.
 */
package com.video.editor.util;

import android.content.Context;
import android.os.Handler;

import com.bean.VideoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the music timeline's thumbnails: ExtractFrameWorkThread's frames from startTime on the
 * edit's timeline, scaled to width x height px, each info's time in its clip's file. The frames
 * stay in memory; dir is the folder the caller keeps thumbnails in.
 */
public class ExtractFrameWorkThreadForAudio extends ExtractFrameWorkThread {
    public ExtractFrameWorkThreadForAudio(Context context, int width, int height, Handler handler,
                                          List<VideoBean> clips, String dir, long startTime) {
        // context and dir are not passed on, and frames before startTime still use up their index.
        super(width, height, handler, new ArrayList<>(clips), 0, startTime, true);
    }
}
