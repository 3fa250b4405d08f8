/*
 * Holds one track's settings as plain mutable fields and checks none of them. The only derived
 * value is the track's end on the timeline, computed from its start and trim bounds. If trimStart
 * exceeds trimEnd, getEndTime falls before getStartTime.
 */
package com.bean;

/**
 * One music track of an export, as the audio composer and its ffmpeg commands read it: the file,
 * the part of it that plays (trimStart..trimEnd), where that part starts on the video's timeline,
 * its volume, and the file the part is cut into. Times are in ms.
 */
public class AudioInfoBean {
    private String path;
    /** Where the track starts on the video's timeline, in ms. */
    private int startTime;
    private float volume;
    private String name;
    private int duration;
    private int sampleRate;
    private String mimeType;
    /**
     * trimStart and trimEnd bound the part that plays, in ms within the file. The cut of that part
     * is what trimmedPath names.
     */
    private int trimStart;
    private int trimEnd;
    private boolean enabled;
    private String trimmedPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /** Where the track ends on the timeline: its start plus the length of the part that plays. */
    public int getEndTime() {
        // Example: startTime 2000, trimStart 1000, trimEnd 4000 gives 2000 + 4000 - 1000 = 5000, a
        // 3 s track ending at 5 s.
        return startTime + trimEnd - trimStart;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The file's length. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Where in the file the part that plays starts. */
    public int getCutStartTime() {
        return trimStart;
    }

    public void setTrimStart(int trimStart) {
        this.trimStart = trimStart;
    }

    public void setTrimEnd(int trimEnd) {
        this.trimEnd = trimEnd;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The file the part that plays is cut into for the mix. */
    public String getTrimmedPath() {
        return trimmedPath;
    }

    public void setTrimmedPath(String trimmedPath) {
        this.trimmedPath = trimmedPath;
    }
}
