/*
 * Clips are read one after another, each with its own MediaMetadataRetriever that is released
 * before the next one opens. The inner loop steps 3 s through the played part of a clip. Each step
 * is mapped to the file for decoding and to the edit or the file for the reported time. index runs
 * across all clips, so the strip's slots stay continuous from one clip to the next.
 */
package com.video.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import com.bean.VideoBean;
import com.video.editor.bean.VideoEditInfo;

import java.util.List;

/**
 * Takes the thumbnails of a timeline strip in the background: one frame for each started 3 s of
 * each clip, in order, scaled to extractW x extractH dp. Each reaches the handler as a message
 * (what 0) holding a VideoEditInfo: its index in the strip (counted from startIndex), its time on
 * the edit and the frame (null if the clip gave none).
 */
public class ExtractFrameWorkThread extends Thread {

    /** The time one thumbnail stands for, in ms. */
    private static final long THUMB_INTERVAL_MS = 3000;

    private final int extractW;
    private final int extractH;
    private final Handler handler;
    private final List<VideoBean> videoBeans;
    private final int startIndex;
    private final long startTime;
    private final boolean fileTimes;

    /** outputDirPath: where the frames would be kept as files; the strip takes them from the messages. */
    public ExtractFrameWorkThread(Context context, int extractW, int extractH, Handler handler,
                                  List<VideoBean> videoBeans, String outputDirPath, int startIndex) {
        // The public form converts dp to px, skips nothing (startTime 0) and reports edit times;
        // context and outputDirPath are not used.
        this(DisplayUtil.dipToPx(extractW), DisplayUtil.dipToPx(extractH), handler, videoBeans, startIndex, 0, false);
    }

    /**
     * Sizes in px. A frame placed before startTime on the edit is skipped but keeps its index;
     * fileTimes: each info's time is in its clip's file rather than on the edit.
     */
    ExtractFrameWorkThread(int extractW, int extractH, Handler handler, List<VideoBean> videoBeans,
                           int startIndex, long startTime, boolean fileTimes) {
        this.extractW = extractW;
        this.extractH = extractH;
        this.handler = handler;
        this.videoBeans = videoBeans;
        this.startIndex = startIndex;
        this.startTime = startTime;
        this.fileTimes = fileTimes;
    }

    @Override
    public void run() {
        int index = startIndex;
        // Iterates over an array copied at the start rather than over the live list.
        for (VideoBean bean : videoBeans.toArray(new VideoBean[0])) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(bean.getPath());
                // index grows with every step, whether taken or skipped: a clip of 7000 ms gives
                // steps 0, 3000 and 6000, three slots.
                for (long time = 0; time < bean.getDuration() && !isInterrupted(); time += THUMB_INTERVAL_MS, index++) {
                    // With startTime 5000, a clip starting at 4000 on the edit skips step 0 (4000)
                    // and keeps step 3000 (7000).
                    if (bean.getStartTime() + time < startTime) {
                        continue;
                    }
                    // The step's place in the file is the clip's start in its file plus the step,
                    // passed in µs.
                    Bitmap frame = retriever.getFrameAtTime((bean.getStartTimeInURL() + time) * 1000,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    VideoEditInfo info = new VideoEditInfo();
                    info.index = index;
                    info.time = (fileTimes ? bean.getStartTimeInURL() : bean.getStartTime()) + time;
                    info.bitmap = frame == null ? null : Bitmap.createScaledBitmap(frame, extractW, extractH, true);
                    handler.obtainMessage(0, info).sendToTarget();
                }
            } catch (RuntimeException e) {
                // A clip that fails stops at that point, and the outer loop moves on to the next
                // clip.
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
