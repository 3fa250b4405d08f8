package com.video.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.bean.VideoBean;
import com.video.editor.bean.VideoEditInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the music timeline's thumbnails: one frame of each clip every 3000 ms of it, from
 * startTime on the edit's timeline, scaled to width x height, each sent to the handler as a
 * message with what 0 and a VideoEditInfo (its place in the strip, its time in the clip's file).
 * The frames stay in memory; dir is the folder the caller keeps thumbnails in.
 */
public class ExtractFrameWorkThreadForAudio extends Thread {
    private static final long THUMB_DURATION_MS = 3000L;
    private final int width;
    private final int height;
    private final Handler handler;
    private final List<VideoBean> clips;
    private final long startTime;

    public ExtractFrameWorkThreadForAudio(Context context, int width, int height, Handler handler,
                                          List<VideoBean> clips, String dir, long startTime) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.clips = new ArrayList<>(clips);
        this.startTime = startTime;
    }

    @Override
    public void run() {
        int index = 0;
        for (VideoBean clip : clips) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(clip.getPath());
                for (long offset = 0; offset < clip.getDuration(); offset += THUMB_DURATION_MS, index++) {
                    if (clip.getStartTime() + offset < startTime) {
                        continue;
                    }
                    long time = clip.getStartTimeInURL() + offset;
                    Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    VideoEditInfo info = new VideoEditInfo();
                    info.index = index;
                    info.time = time;
                    info.bitmap = frame != null ? Bitmap.createScaledBitmap(frame, width, height, true) : null;
                    handler.sendMessage(Message.obtain(handler, 0, info));
                }
            } catch (RuntimeException e) {
                // a clip that can't be read gets no thumbnails
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
