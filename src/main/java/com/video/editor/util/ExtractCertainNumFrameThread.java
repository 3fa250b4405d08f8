/*
 * run() walks evenly spaced edit times in ascending order, finds each time's clip with beanAt,
 * reads the frame and shrinks it with thumbnail before posting it. Since the times only grow, one
 * MediaMetadataRetriever serves each run of frames from the same file. It is released when the
 * file changes and again at the end. Messages arrive in index order, and a frame that cannot be
 * read still goes out with a null bitmap.
 */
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
 * Takes a given number of frames spread evenly over the whole edit, from startTimeMs on: each
 * from the middle of its share, cut to the width:height shape and scaled to itemWidth px wide.
 * Each is posted to the handler as message 0 with a VideoEditInfo (its index, time and frame).
 * An image clip gives its picture. The frames stay in memory: outputPath is not used.
 */
public class ExtractCertainNumFrameThread extends Thread {

    private final int width;
    private final int height;
    private final Handler handler;
    private final List<VideoBean> videoBeans;
    private final long startTimeMs;
    private final int count;
    private final int itemWidth;

    public ExtractCertainNumFrameThread(Context context, int width, int height, Handler handler,
                                        List<VideoBean> videoBeans, String outputPath, long startTimeMs,
                                        int count, int itemWidth) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.videoBeans = new ArrayList<>(videoBeans);
        this.startTimeMs = startTimeMs;
        this.count = count;
        this.itemWidth = itemWidth;
    }

    @Override
    public void run() {
        if (videoBeans.isEmpty() || count <= 0) {
            return;
        }
        long end = videoBeans.get(videoBeans.size() - 1).getEndTime();
        // The last clip's end is the edit's end. With startTimeMs 0, end 10000 and count 5 the
        // step is 2000, so the times are 1000, 3000, 5000, 7000 and 9000.
        float step = (end - startTimeMs) / (float) count;
        MediaMetadataRetriever retriever = null;
        String retrieverPath = null;
        try {
            for (int i = 0; i < count; i++) {
                long time = startTimeMs + (long) (step * (i + 0.5f));
                VideoBean bean = beanAt(time);
                Bitmap frame;
                if (bean.isImage()) {
                    frame = bean.getCoverBitmap();
                } else {
                    if (!bean.getPath().equals(retrieverPath)) {
                        if (retriever != null) {
                            retriever.release();
                        }
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(bean.getPath());
                        retrieverPath = bean.getPath();
                    }
                    // A clip that starts at 4000 on the edit and at 2000 in its file maps time
                    // 5000 to 3000 ms, which is passed on as 3,000,000 µs.
                    long inFile = bean.getStartTimeInURL() + time - bean.getStartTime();
                    frame = retriever.getFrameAtTime(inFile * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
                // Once interrupted, the thread stops before posting, so no message goes out for
                // this index or any later one.
                if (isInterrupted()) {
                    return;
                }
                VideoEditInfo info = new VideoEditInfo();
                info.index = i;
                info.time = time;
                info.bitmap = frame == null ? null : thumbnail(frame);
                // Only video frames are freed here; an image clip's picture belongs to its bean
                // and serves every index it covers.
                if (frame != null && !bean.isImage()) {
                    frame.recycle();
                }
                handler.sendMessage(Message.obtain(handler, 0, info));
            }
        } catch (IOException | RuntimeException e) {
            // a file that cannot be read leaves the rest of the strip empty
        } finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The clips are in edit order, and a time at or past every end falls to the last clip.
     */
    private VideoBean beanAt(long time) {
        for (VideoBean bean : videoBeans) {
            if (time < bean.getEndTime()) {
                return bean;
            }
        }
        return videoBeans.get(videoBeans.size() - 1);
    }

    /** The middle of the frame in the width:height shape, itemWidth px wide. */
    private Bitmap thumbnail(Bitmap frame) {
        int outWidth = Math.max(1, itemWidth);
        // itemWidth 60 at 16:9 gives 60 * 9 / 16 = 33 by integer division; the floor of 1 keeps
        // the bitmap sizes valid.
        int outHeight = Math.max(1, outWidth * height / Math.max(1, width));
        // The larger ratio lets the frame cover the whole output, so only one side is cut. A
        // 1920x1080 frame made 60x33 scales by 0.03125 and keeps its middle 1920x1056, starting 12
        // px down.
        float scale = Math.max(outWidth / (float) frame.getWidth(), outHeight / (float) frame.getHeight());
        int cropWidth = Math.min(frame.getWidth(), Math.round(outWidth / scale));
        int cropHeight = Math.min(frame.getHeight(), Math.round(outHeight / scale));
        Bitmap crop = Bitmap.createBitmap(frame, (frame.getWidth() - cropWidth) / 2,
                (frame.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        // createBitmap and createScaledBitmap may hand back their input when nothing changes, so
        // scaled can be the very frame that run() frees afterward.
        Bitmap scaled = Bitmap.createScaledBitmap(crop, outWidth, outHeight, true);
        // the strip frees its thumbnails, so it never gets the clip's own picture
        return scaled == frame ? frame.copy(frame.getConfig(), false) : scaled;
    }
}
