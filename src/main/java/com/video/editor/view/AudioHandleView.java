package com.video.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.editor.R;
import com.video.editor.audio.AudioInfo;

/**
 * One track's bubble on the music timeline (root of audio_handle_layout): an icon, or the track's
 * name while it is the current one. AudioManagerProgressView places it by hand: its range on
 * screen (scrollLeft..scrollRight, px), its top, and whether it has the controls.
 */
public class AudioHandleView extends FrameLayout {
    public TextView nameView;
    public ImageView iconView;
    private AudioInfo audioInfo;
    private int startTime;
    private int endTime;
    private int scrollLeft;
    private int scrollRight;
    private int bubbleTop;
    private int backColor;
    private boolean inControl;
    private boolean inRect;

    public AudioHandleView(Context context) {
        super(context);
    }

    public AudioHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds the icon and the name; call once inflated. */
    public void initView() {
        nameView = findViewById(R.id.audio_handle_name);
        iconView = findViewById(R.id.audio_handle_icon);
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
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
