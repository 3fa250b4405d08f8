/*
 * Holds a mutable pixel size; the no-argument constructor leaves width and height at 0 until the
 * setters run.
 */
package com.util.egl;

/**
 * A width and a height in pixels.
 */
public class Resolution {
    private int width;
    private int height;

    public Resolution() {
    }

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
