/*
 * Describes one clip and owns the media readers that export it. The constructor reads length,
 * rotation, frame size and sound once. Trimming then works on startTimeInURL and endTimeInURL, and
 * updateTimeline derives each clip's startTime and endTime, plus the shared static totals, from
 * those trims. For export, prepareExtractor must run before prepareVideoFormat. The audio
 * extractor opens lazily on first use, and reset releases both readers so a later export reopens
 * them. The static fields are shared by every clip.
 */
package com.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.List;

/**
 * One clip of the edit: a video file, or an image shown for a while over the app's blank video.
 * Times are in milliseconds. startTime/endTime place the clip on the edit's timeline;
 * startTimeInURL/endTimeInURL are the part of its file that plays, and its length on the timeline.
 */
public class VideoBean {

    /** The clip the clip panel edits. */
    public static int currentIndex;
    /** The clip selected in the clip strip. */
    public static int selectedIndex;
    /** Length of the whole edit; duration, rangeDuration and maxDuration hold the same value. */
    public static long totalDuration;
    /**
     * These are static, so one value serves every clip; updateTimeline rewrites all four together.
     */
    public static long duration;
    public static long rangeDuration;
    public static long maxDuration;
    /** Sound of the whole export in edit mode 4, and the format of its track. */
    public static String originAudioPath;
    public static MediaFormat originAudioFormat;

    private final String path;
    private String imagePath;
    /**
     * The whole file's length from its metadata; 0 when the file could not be read.
     */
    private long clipDuration;
    private long startTime;
    private long endTime;
    /**
     * startTimeInURL starts at 0 and the constructor sets endTimeInURL to clipDuration, so a new
     * clip plays its whole file.
     */
    private long startTimeInURL;
    private long endTimeInURL;
    private int rotation;
    /**
     * Stays 1 when the frame size is unknown.
     */
    private float originalRatio = 1f;
    private String ratioName = "1:1";
    private float videoRatio = 1f;
    private boolean audio;
    private String thumbnailPath;
    private Bitmap coverBitmap;
    private int transitionIcon;

    private String audioPath;
    private String emptyAudioPath;
    private MediaExtractor audioExtractor;
    private MediaFormat audioFormat;
    private MediaExtractor extractor;
    /**
     * -1 means no video track is selected; prepareVideoFormat then yields null.
     */
    private int videoTrack = -1;
    private MediaFormat videoFormat;

    /** Reads the file's length, size, rotation and sound. */
    public VideoBean(String path) {
        this.path = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // parse turns a missing or garbled value into 0, so one absent key does not abort the
            // others.
            clipDuration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            rotation = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            float width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            float height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Guards the division: a missing width or height leaves the ratio at 1. Example: 1920
            // by 1080 gives about 1.78, before any rotation.
            if (width > 0 && height > 0) {
                originalRatio = width / height;
            }
            // The retriever reports "yes" only when the file has an audio track; anything else,
            // including null, counts as silent.
            audio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (RuntimeException e) {
            // an unreadable file stays a clip of length 0
        } finally {
            try {
                // Released in finally, so the retriever is freed on failure as well as on success.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        // Runs after the try, so an unreadable file still gets a consistent 0 to 0 range.
        endTimeInURL = clipDuration;
    }

    private static long parse(String value) {
        // Example: "12345" gives 12345, while null or "abc" gives 0.
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lays the clips end to end from 0 and sets the edit's length. */
    public static void updateTimeline(List<VideoBean> beans) {
        // Example: clips of 3000 and 2000 ms get 0..3000 and 3000..5000, and all four totals
        // become 5000. An empty list sets them to 0.
        long position = 0;
        for (VideoBean bean : beans) {
            bean.setStartTime(position);
            position += bean.getDuration();
            bean.setEndTime(position);
        }
        totalDuration = duration = rangeDuration = maxDuration = position;
    }

    public String getPath() {
        return path;
    }

    /** Marks the clip as an image shown over the file: its thumbnail, and the ratio of its frames. */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        this.thumbnailPath = imagePath;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding only the bounds reads the image's size without allocating its pixels. If the
        // size cannot be read, the previous ratio is kept.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            originalRatio = (float) bounds.outWidth / bounds.outHeight;
        }
    }

    public boolean isImage() {
        return imagePath != null;
    }

    /** The clip's length on the timeline: the part of its file that plays. */
    public long getDuration() {
        // Example: a trim of 1000..4000 gives 3000 ms.
        return endTimeInURL - startTimeInURL;
    }

    /** Plays durationMs of the file from its start (an image clip's length). */
    public void setDuration(long durationMs) {
        // Keeps the start and moves only the end. Example: start 500 with 3000 gives an end of
        // 3500.
        endTimeInURL = startTimeInURL + durationMs;
    }

    /** The length of the whole file. */
    public long getFileDuration() {
        return clipDuration;
    }

    /** Plays the file from startMs to endMs. */
    public void setTrimRange(long startMs, long endMs) {
        // Nothing checks that startMs is at most endMs or lies within getFileDuration.
        startTimeInURL = startMs;
        endTimeInURL = endMs;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTimeInURL() {
        return startTimeInURL;
    }

    public long getEndTimeInURL() {
        return endTimeInURL;
    }

    public long getTrimmedDuration() {
        // Same value as getDuration.
        return endTimeInURL - startTimeInURL;
    }

    public int getRotation() {
        return rotation;
    }

    /** Width over height of the frames as stored; getRotation tells how they are turned to show. */
    public float getOriginalRatio() {
        return originalRatio;
    }

    public String getRatioName() {
        return ratioName;
    }

    public void setRatioName(String ratioName) {
        this.ratioName = ratioName;
    }

    /** The output ratio chosen for the clip. */
    public float getVideoRatio() {
        return videoRatio;
    }

    public void setVideoRatio(float videoRatio) {
        this.videoRatio = videoRatio;
    }

    public boolean hasThumbnail() {
        return thumbnailPath != null;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }

    public boolean hasTransition() {
        return transitionIcon != 0;
    }

    public int getTransitionIcon() {
        return transitionIcon;
    }

    /** The icon of the transition after this clip; 0 for none. */
    public void setTransitionIcon(int transitionIcon) {
        this.transitionIcon = transitionIcon;
    }

    public boolean hasAudio() {
        return audio;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    /** A silent file to read as the sound of a clip that has none. */
    public void setEmptyAudioPath(String emptyAudioPath) {
        this.emptyAudioPath = emptyAudioPath;
        // Dropping the open extractor makes the next getAudioExtractor reopen on the new silent
        // file.
        releaseAudioExtractor();
    }

    /** The extractor on the clip's sound (or the silent file), its audio track selected. */
    public MediaExtractor getAudioExtractor() {
        // Opened once and cached, until a release clears it.
        if (audioExtractor == null) {
            MediaExtractor ex = new MediaExtractor();
            try {
                // A clip with sound reads its own file; otherwise it reads the silent file set by
                // setEmptyAudioPath.
                ex.setDataSource(audio ? path : emptyAudioPath);
            } catch (IOException e) {
                // Wraps the checked IOException, so callers see an unchecked
                // IllegalStateException.
                throw new IllegalStateException("no sound in " + path, e);
            }
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat format = ex.getTrackFormat(i);
                // Takes the first track whose MIME type starts with "audio/". If there is none, no
                // track is selected, audioFormat stays null and the extractor is still cached.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    ex.selectTrack(i);
                    audioFormat = format;
                    break;
                }
            }
            audioExtractor = ex;
        }
        return audioExtractor;
    }

    public MediaFormat getAudioFormat() {
        // Opens the extractor first, since that is what fills audioFormat. It may therefore throw
        // IllegalStateException.
        getAudioExtractor();
        return audioFormat;
    }

    public String getAudioMime() {
        MediaFormat format = getAudioFormat();
        // null when the source has no audio track.
        return format == null ? null : format.getString(MediaFormat.KEY_MIME);
    }

    /** Opens a new extractor on the file with its video track selected. */
    public void prepareExtractor() {
        // Releasing first means a repeated call frees the previous extractor and clears videoTrack
        // before a new search.
        releaseExtractor();
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // The first track whose MIME type starts with "video/" is selected. Without one,
            // videoTrack stays -1.
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                videoTrack = i;
                extractor.selectTrack(i);
                break;
            }
        }
    }

    public void prepareVideoFormat() {
        // Must follow prepareExtractor. Before it, videoTrack is -1, so the result is null and the
        // extractor is never touched.
        videoFormat = videoTrack < 0 ? null : extractor.getTrackFormat(videoTrack);
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    /** Drops what an export left on the clip: its sound files and extractors. */
    public void reset() {
        // Times, trims, ratio and thumbnail are left unchanged; only export state is dropped.
        releaseExtractor();
        releaseAudioExtractor();
        audioPath = null;
        emptyAudioPath = null;
        videoFormat = null;
    }

    private void releaseExtractor() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // Cleared even when no extractor was open.
        videoTrack = -1;
    }

    private void releaseAudioExtractor() {
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        audioFormat = null;
    }
}
