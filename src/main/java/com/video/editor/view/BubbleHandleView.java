package com.video.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.editor.R;
import com.video.editor.util.DisplayUtil;

/**
 * The bubble of one sticker (or text) on the sticker timeline: its icon (a selected text shows its
 * text instead), above the bar of its time range. ProgressRecyclerView places it: the range in
 * screen x (scrollLeft to scrollRight), the bubble at bubbleTop, and which bubble the handles
 * control. The root of bubble_handle_layout.
 */
public class BubbleHandleView extends FrameLayout {

    public TextView titleView;
    public ImageView iconView;

    private BaseImageView baseImageView;
    private int startTime;
    private int endTime;
    private int scrollLeft;
    private int scrollRight;
    private int bubbleTop = DisplayUtil.dipToPx(8);
    private int backColor;
    private boolean inControl;
    private boolean inRect;

    public BubbleHandleView(Context context) {
        super(context);
    }

    public BubbleHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds its views and shows its sticker; the sticker must be set first. */
    public void setup() {
        titleView = findViewById(R.id.tv_bubble_title);
        iconView = findViewById(R.id.iv_bubble_icon);
        refresh();
    }

    /** Shows the sticker's first frame again, after the sticker changed. */
    public void refresh() {
        if (iconView != null && !baseImageView.getBitmaps().isEmpty()) {
            iconView.setImageBitmap(baseImageView.getBitmaps().get(0));
        }
    }

    public BaseImageView getBaseImageView() {
        return baseImageView;
    }

    public void setBaseImageView(BaseImageView baseImageView) {
        this.baseImageView = baseImageView;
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
