/*
 * A media entry whose path and length are fixed at construction, while its selection state changes
 * through setters. equals is not overridden, so two entries match only when they are the same
 * instance.
 */
package com.lanbetec.imageselector.entry;

/**
 * One picture or video of the media store. Its selection flag lives here, so it is kept while the
 * same Image is shown again.
 */
public class Image {

    private String path;
    /** Length in milliseconds; 0 for a picture. */
    private long length;
    private boolean selected;
    private int selectedPosition;

    public Image(String path, long length) {
        this.path = path;
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
