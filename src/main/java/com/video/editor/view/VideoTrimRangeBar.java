/*
 * Lets the user drag the start or end of the kept range, or scrub the playhead inside it, storing
 * the range through ThumbRangeBar's trimStartTime/trimEndTime setters. ACTION_DOWN decides once
 * which of the three the gesture drives. Every later move goes through move(), which clamps the
 * time and notifies the listener, and up or cancel clears the choice. drawMarks then frames the
 * kept range with handles and covers the parts outside it.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The trim bar: two handles mark the part of the file that is kept (ms of the file). Dragging a
 * handle reports its time and shows that frame; touching between them moves the playhead there.
 */
public class VideoTrimRangeBar extends ThumbRangeBar {
    /** The handles keep at least this much (ms) between them. */
    private static final long MIN_RANGE_MS = 500;
    /**
     * What the current gesture drives; NONE between gestures, so a stray move changes nothing.
     */
    private static final int NONE = 0, LEFT = 1, RIGHT = 2, PLAYHEAD = 3;

    private int dragging = NONE;
    private IVideoTrimRangeBarListener listener;

    public VideoTrimRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoTrimRangeBarListener(IVideoTrimRangeBarListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 24 * dp;
                float toStart = Math.abs(x - xOf(trimStartTime));
                float toEnd = Math.abs(x - xOf(trimEndTime));
                // A touch more than 24 dp from both handles drives the playhead; otherwise the
                // nearer handle wins, and a tie goes to RIGHT. At density 2 the slop is 48 px, so
                // a touch 30 px from the start and 100 px from the end picks LEFT.
                dragging = Math.min(toStart, toEnd) > slop ? PLAYHEAD : toStart < toEnd ? LEFT : RIGHT;
                move(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return false;
        }
    }

    private void move(float x) {
        long time = timeAt(x);
        if (dragging == LEFT) {
            // Keeps the start at or after 0 and at least MIN_RANGE_MS before the end: with the end
            // at 3000, a drag to 2800 stops at 2500.
            time = Math.max(0, Math.min(time, trimEndTime - MIN_RANGE_MS));
            if (time != trimStartTime) {
                setTrimStartTime(time);
                if (listener != null) {
                    listener.onTrimStartChange((int) time);
                    listener.onCurrentPositionChange(time, false);
                }
            }
        } else if (dragging == RIGHT) {
            // Mirrors the start clamp, capped at the inherited duration: with the start at 1000, a
            // drag to 1200 stops at 1500.
            time = Math.min(duration, Math.max(time, trimStartTime + MIN_RANGE_MS));
            if (time != trimEndTime) {
                setTrimEndTime(time);
                if (listener != null) {
                    listener.onTrimEndChange((int) time);
                    listener.onCurrentPositionChange(time, false);
                }
            }
        } else if (dragging == PLAYHEAD) {
            // The playhead cannot leave the kept range. Unlike handle moves, it is reported even
            // when the time has not changed.
            time = Math.max(trimStartTime, Math.min(trimEndTime, time));
            setPlayPosition((int) time);
            if (listener != null) {
                listener.onCurrentPositionChange(time, true);
            }
        }
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        float start = xOf(trimStartTime);
        float end = xOf(trimEndTime);
        float handle = 10 * dp;
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, start, getHeight(), paint);
        canvas.drawRect(end, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        // The handles sit outside the range, each 10 dp wide: the left one ends at start and the
        // right one begins at end. Thin 2 dp bars along the top and bottom join them.
        canvas.drawRect(start - handle, 0, start, getHeight(), paint);
        canvas.drawRect(end, 0, end + handle, getHeight(), paint);
        canvas.drawRect(start, 0, end, 2 * dp, paint);
        canvas.drawRect(start, getHeight() - 2 * dp, end, getHeight(), paint);
    }

    /** Times are in ms of the file. The trim panels implement it beside other callbacks. */
    public interface IVideoTrimRangeBarListener {
        default void onTrimStartChange(int startTime) {
        }

        default void onTrimEndChange(int endTime) {
        }

        /** fromUser: the playhead was moved and playback goes on; else a handle shows its frame. */
        default void onCurrentPositionChange(long time, boolean fromUser) {
        }
    }
}
