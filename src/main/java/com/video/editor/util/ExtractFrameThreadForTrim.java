/*
 * run() opens one MediaMetadataRetriever for the clip's file. For each evenly spaced time it first
 * tries the cached JPEG and decodes from the video only when that gives nothing. A fresh frame is
 * cut to size and written to the cache by keep before its message goes out. The loop ends early on
 * interruption, and the retriever is released in the finally block.
 */
package com.video.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;

import com.bean.VideoBean;
import com.video.editor.bean.VideoEditInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes count frames of a clip on its own thread and hands each to the handler as a VideoEditInfo
 * (message what = mode). Mode 0 spans the clip's whole file (the trim bar), mode 1 the part that
 * plays (the split bar), both from offset ms on. Each frame is cut to itemWidth px (thumbWidth dp
 * when itemWidth is 0) by thumbHeight dp. With a folder given, frames are kept there as JPEG and
 * read back the next time.
 */
public class ExtractFrameThreadForTrim extends Thread {
    private final Context context;
    private final int thumbWidth;
    private final int thumbHeight;
    private final Handler handler;
    private final VideoBean bean;
    private final String dirPath;
    private final long offset;
    private final int count;
    private final int itemWidth;
    private final int mode;

    public ExtractFrameThreadForTrim(Context context, int thumbWidth, int thumbHeight, Handler handler, VideoBean bean,
                                     String dirPath, long offset, int count, int itemWidth, int mode) {
        this.context = context;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.handler = handler;
        this.bean = bean;
        this.dirPath = dirPath;
        this.offset = offset;
        this.count = count;
        this.itemWidth = itemWidth;
        this.mode = mode;
    }

    @Override
    public void run() {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, thumbWidth 40 dp at density 2.75 gives 110 px.
        int width = itemWidth > 0 ? itemWidth : Math.round(thumbWidth * density);
        int height = Math.round(thumbHeight * density);
        // Mode 0 counts offset from the file's start, mode 1 from the start of the played part in
        // the file.
        long from = (mode == 0 ? 0 : bean.getStartTimeInURL()) + offset;
        long to = mode == 0 ? bean.getFileDuration() : bean.getEndTimeInURL();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(bean.getPath());
            for (int i = 0; i < count && !isInterrupted(); i++) {
                VideoEditInfo info = new VideoEditInfo();
                info.index = i;
                // Each index takes the start of its share, not the middle: from 0, to 10000 and
                // count 10 give 0, 1000, and so on up to 9000.
                info.time = from + (to - from) * i / count;
                // The name holds the path's hash, the time and the size, so a different time or
                // size gets a different file. An empty dirPath turns the cache off.
                File file = dirPath.isEmpty() ? null : new File(dirPath, Integer.toHexString(bean.getPath().hashCode())
                        + "_" + info.time + "_" + width + "x" + height + ".jpg");
                // A cache file that fails to decode leaves bitmap null, and the frame is then read
                // again from the video.
                info.bitmap = file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
                if (info.bitmap == null) {
                    Bitmap frame = retriever.getFrameAtTime(info.time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // A time that gives no frame sends no message, so the handler sees a gap at
                    // that index.
                    if (frame == null) {
                        continue;
                    }
                    // Centre-crops to width x height and, by the flag, recycles the full-size
                    // frame.
                    info.bitmap = ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    keep(info.bitmap, file);
                }
                handler.obtainMessage(mode, info).sendToTarget();
            }
        } catch (RuntimeException e) {
            // an unreadable file gives no frames
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static void keep(Bitmap bitmap, File file) {
        if (file == null) {
            return;
        }
        // Creates the folder on first use. A write that fails deletes the partial file so that a
        // later run does not decode it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            file.delete();
        }
    }
}
