/*
 * Lays out the thumbnails as a RecyclerView, then draws the subclass's marks over the children and
 * a playhead 2 dp wide over the marks. xOf and timeAt map times linearly onto a centred span of
 * rangeWidth pixels, and subclasses use them both to draw and to handle touches. Every touch is
 * intercepted, so the children and scrolling never see gestures and the subclasses' onTouchEvent
 * handles them.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A strip of thumbnails (the adapter's rows) with times of a clip marked over it: the rows span
 * rangeWidth px in the middle of the strip for duration ms. The marks take the touches, so the
 * strip does not scroll.
 */
public abstract class ThumbRangeBar extends RecyclerView {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float dp;
    protected long duration;
    protected long trimStartTime;
    protected long trimEndTime;
    protected int rangeWidth;
    /**
     * -1 hides the playhead; initRangeBar sets it back to -1.
     */
    protected long playPosition = -1;
    protected int playheadColor = 0xFF3D89FB;

    public ThumbRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        // Needed so that draw runs for this view group and the marks and playhead get painted.
        setWillNotDraw(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /** Clears the marks for a new clip. */
    public void initRangeBar() {
        playPosition = -1;
        invalidate();
    }

    /** The width the rows span, in px. */
    public void setRangeWidth(int rangeWidth) {
        this.rangeWidth = rangeWidth;
        invalidate();
    }

    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    /** The ends of the trim, for the bars that show one. */
    public void setTrimStartTime(long trimStartTime) {
        this.trimStartTime = trimStartTime;
        invalidate();
    }

    public void setTrimEndTime(long trimEndTime) {
        this.trimEndTime = trimEndTime;
        invalidate();
    }

    /** Where the player is, in ms of the bar. */
    public void setPlayPosition(int position) {
        playPosition = position;
        invalidate();
    }

    protected float xOf(long time) {
        float left = (getWidth() - rangeWidth) / 2f;
        // Example: a 1000 px view with rangeWidth 800 has left 100, so at a duration of 10000 ms,
        // 2500 ms maps to 100 + 200 = 300 px.
        return duration <= 0 ? left : left + rangeWidth * (float) time / duration;
    }

    protected long timeAt(float x) {
        float left = (getWidth() - rangeWidth) / 2f;
        // The inverse of xOf, rounded and clamped into 0..duration, so a touch in a side margin
        // gives 0 or the duration.
        long time = rangeWidth <= 0 ? 0 : Math.round((x - left) * duration / (double) rangeWidth);
        return Math.max(0, Math.min(duration, time));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawMarks(canvas);
        if (playPosition >= 0) {
            paint.setColor(playheadColor);
            float x = xOf(playPosition);
            canvas.drawRect(x - dp, 0, x + dp, getHeight(), paint);
        }
    }

    protected abstract void drawMarks(Canvas canvas);
}
