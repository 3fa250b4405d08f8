/*
 * Gives timeline bubbles a shared set of plain fields that the owning timeline writes and reads
 * while it lays them out: a time range, a horizontal pixel span, a top offset, a bar colour and
 * two touch flags. The class draws and measures nothing itself; every field is only stored and
 * returned. startTime and endTime have setters only.
 */
package com.video.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A bubble on a timeline (AudioHandleView, BubbleHandleView), which its timeline places by hand:
 * its range on screen (scrollLeft..scrollRight, px), its top, its bar colour, and whether it has
 * the controls.
 */
abstract class HandleView extends FrameLayout {
    /**
     * Public and not assigned here; subclasses set it when they find their child views.
     */
    public ImageView iconView;
    private int startTime;
    private int endTime;
    private int scrollLeft;
    private int scrollRight;
    private int bubbleTop;
    private int backColor;
    /**
     * Set by the timeline; no code here reads either flag to change behaviour.
     */
    private boolean inControl;
    private boolean inRect;

    HandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getScrollLeft() {
        return scrollLeft;
    }

    public void setScrollLeft(int scrollLeft) {
        this.scrollLeft = scrollLeft;
    }

    public int getScrollRight() {
        return scrollRight;
    }

    public void setScrollRight(int scrollRight) {
        this.scrollRight = scrollRight;
    }

    public int getBubbleTop() {
        return bubbleTop;
    }

    public void setBubbleTop(int bubbleTop) {
        this.bubbleTop = bubbleTop;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public boolean isInControl() {
        return inControl;
    }

    public void setInControl(boolean inControl) {
        this.inControl = inControl;
    }

    public boolean isInRect() {
        return inRect;
    }

    public void setInRect(boolean inRect) {
        this.inRect = inRect;
    }
}
