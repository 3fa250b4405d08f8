package com.bean;

/**
 * One music track of an export, as the audio composer and its ffmpeg commands read it.
 */
public class AudioInfoBean {
    private String path;
    /** Where the track starts on the video's timeline, in ms. */
    private int startTime;
    private float volume;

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

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
