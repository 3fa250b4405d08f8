/*
 * Keeps one split time and draws it as a marker over the strip ThumbRangeBar paints, using the
 * inherited timeAt and xOf to convert between touch x and time. setCurrentVideoBean resets the
 * marker to half the clip's duration. Touches then move it and report each change through
 * onSplitPositionMove. Only ACTION_UP or a new clip reports onSplitPositionSelect, so the listener
 * must be set before setCurrentVideoBean for the first selection to be heard.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bean.VideoBean;

/**
 * The split bar: a marker over the part of the clip that plays (ms from its start) shows where it
 * is cut in two. Dragging reports the marker as it moves, and releasing it selects it.
 */
public class VideoSplitRangeBar extends ThumbRangeBar {
    private static final int MARKER_COLOR = 0xFFFFC107;

    /**
     * The current split time; it is cast to int for the listener, so it must stay within int
     * range.
     */
    private long splitPosition;
    private IVideoSplitRangeBarListener listener;

    public VideoSplitRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A new clip: the marker starts in its middle, selected. */
    public void setCurrentVideoBean(VideoBean videoBean) {
        // Integer division: a 9001 ms duration puts the marker at 4500.
        splitPosition = videoBean.getDuration() / 2;
        if (listener != null) {
            listener.onSplitPositionSelect((int) splitPosition);
        }
        invalidate();
    }

    public void setVideoSplitRangeBarListener(IVideoSplitRangeBarListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                long time = timeAt(event.getX());
                // A move that lands on the same time is dropped, so the listener hears each time
                // only once and no redraw is queued.
                if (time != splitPosition) {
                    splitPosition = time;
                    invalidate();
                    if (listener != null) {
                        listener.onSplitPositionMove((int) time);
                    }
                }
                return true;
            // Release selects wherever the marker last moved. CANCEL also consumes the event but
            // selects nothing, so the marker stays moved without a selection being reported.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onSplitPositionSelect((int) splitPosition);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        float x = xOf(splitPosition);
        paint.setColor(MARKER_COLOR);
        // A 3 dp wide bar the full height of the view, centred on x, topped by a dot of 5 dp
        // radius.
        canvas.drawRect(x - 1.5f * dp, 0, x + 1.5f * dp, getHeight(), paint);
        canvas.drawCircle(x, 5 * dp, 5 * dp, paint);
    }

    /** Positions are in ms from the start of the part that plays. */
    public interface IVideoSplitRangeBarListener {
        default void onSplitPositionMove(int position) {
        }

        default void onSplitPositionSelect(int position) {
        }
    }
}
