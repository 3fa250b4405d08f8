/*
 * Holds one music track's state across the editor: its placement on the timeline from the export
 * bean, the trimmed part of its file, and its preview player. setTrimRange is the one method that
 * keeps these in step. It derives the clip length and both end times from the track's start on the
 * timeline, then hands the range to the player if there is one. The plain setters each change one
 * field and leave the others as they were. A new track starts at volume 1.
 */
package com.video.editor.audio;

import android.graphics.Bitmap;

import com.bean.AudioInfoBean;

/**
 * One music track of the edit: the export's view of it (path, start on the video's timeline,
 * volume) plus where it ends, the part of its file it plays, and the player that plays it in the
 * preview. Times are in ms.
 */
public class AudioInfo extends AudioInfoBean {
    private String title;
    /** Where the track ends on the video's timeline: cut at the video's end. */
    private int endTime;
    /** Where it would end uncut. */
    private int fullEndTime;
    /** The file's length. */
    private long duration;
    /** The part of the file the track plays, and its length. */
    private int startTimeInURL;
    private int endTimeInURL;
    private long clipDuration;
    private ExoAudioPlayer player;
    private Bitmap bitmap;
    private int itemWidth;
    private boolean deleted;
    private boolean selected;
    /** The player's position when the trim panel opened. */
    private long lastPosition;

    public AudioInfo() {
        setVolume(1f);
    }

    /**
     * Plays start..end of the file: the track keeps its start on the timeline, lasts end - start
     * and is cut at the video's end (totalDuration).
     */
    public void setTrimRange(int start, int end, long totalDuration) {
        // Example: a track starting at 2000 on the timeline and trimmed to 5000..15000 of its file
        // gets clipDuration 10000 and fullEndTime 12000. With a 9000 ms video, endTime becomes
        // 9000; with a 20000 ms video it stays 12000.
        startTimeInURL = start;
        endTimeInURL = end;
        clipDuration = end - start;
        // getStartTime is read here, so the start on the timeline must be set before the range, or
        // both end times are measured from the old start.
        fullEndTime = getStartTime() + end - start;
        endTime = (int) Math.min(fullEndTime, totalDuration);
        // With a player, the clip applies at once; without one, only the fields change, and
        // setPlayer later does not apply the range.
        if (player != null) {
            player.clip(start, end);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setFullEndTime(int fullEndTime) {
        this.fullEndTime = fullEndTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getStartTimeInURL() {
        return startTimeInURL;
    }

    public void setStartTimeInURL(int startTimeInURL) {
        this.startTimeInURL = startTimeInURL;
    }

    public int getEndTimeInURL() {
        return endTimeInURL;
    }

    public void setEndTimeInURL(int endTimeInURL) {
        this.endTimeInURL = endTimeInURL;
    }

    public long getClipDuration() {
        return clipDuration;
    }

    public void setClipDuration(long clipDuration) {
        this.clipDuration = clipDuration;
    }

    public ExoAudioPlayer getPlayer() {
        return player;
    }

    public void setPlayer(ExoAudioPlayer player) {
        this.player = player;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }
}
