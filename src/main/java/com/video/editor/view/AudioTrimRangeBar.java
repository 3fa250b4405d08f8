/*
 * Layout, the time-to-x mapping and the playhead come from ThumbRangeBar. This class adds the
 * touch handling, plus the dimming and handles drawn by drawMarks. A gesture picks its target at
 * the down event and keeps it until up or cancel.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The trim panel's strip: the whole file spread over rangeWidth px, centred, with a handle at the
 * trim's start and one at its end. Dragging a handle moves that end of the trim; the listener
 * hears each move and the release. A line shows where the player is (ms in the file).
 */
public class AudioTrimRangeBar extends ThumbRangeBar {
    private IAudioTrimRangeBarListener listener;
    /** The handle being dragged: 0 none, 1 start, 2 end. */
    private int dragging;

    public AudioTrimRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        playheadColor = Color.WHITE;
    }

    public void setAudioTrimRangeBarListener(IAudioTrimRangeBarListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toStart = Math.abs(x - xOf(trimStartTime));
                float toEnd = Math.abs(x - xOf(trimEndTime));
                // A handle is grabbed within 20 dp of it, and the nearer one wins. At 3 px per dp,
                // with the start at x 100, the end at x 400 and a touch at 130, the distances are
                // 30 and 270, so 30 ≤ 60 picks the start.
                dragging = Math.min(toStart, toEnd) > 20 * dp ? 0 : toStart < toEnd ? 1 : 2;
                if (dragging == 0 && listener != null) {
                    // A touch off both handles seeks instead, and the drag that follows keeps
                    // seeking.
                    listener.onCurrentPositionChange(timeAt(x), true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                long time = timeAt(x);
                if (dragging == 0) {
                    if (listener != null) listener.onCurrentPositionChange(time, true);
                } else if (dragging == 1) {
                    // The start cannot pass the end, nor the end pass the start, so the trim never
                    // has a negative length.
                    trimStartTime = Math.min(time, trimEndTime);
                    if (listener != null) listener.onTrimStartChange((int) trimStartTime);
                } else if (dragging == 2) {
                    trimEndTime = Math.max(time, trimStartTime);
                    if (listener != null) listener.onTrimEndChange((int) trimEndTime);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0 && listener != null) {
                    // Reported only when a handle was dragged; the times are cast to int ms.
                    listener.onHandleUp((int) trimStartTime, (int) trimEndTime);
                }
                dragging = 0;
                break;
            default:
                break;
        }
        // Always returns true, so the view receives the whole gesture.
        return true;
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        float start = xOf(trimStartTime);
        float end = xOf(trimEndTime);
        float handle = 10 * dp;
        float height = getHeight();
        // Dims the file outside the trim, from the strip's left edge to the start and from the end
        // to its right edge.
        paint.setColor(0x99000000);
        canvas.drawRect(xOf(0), 0, start, height, paint);
        canvas.drawRect(end, 0, xOf(0) + rangeWidth, height, paint);
        paint.setColor(0xFF3D89FB);
        // The handle bars are 10 dp wide and sit just outside the trim, leaving the kept span
        // uncovered.
        canvas.drawRect(start - handle, 0, start, height, paint);
        canvas.drawRect(end, 0, end + handle, height, paint);
    }

    /**
     * Hears the handles: each move of the start or the end (ms in the file), and their release;
     * and a touch elsewhere on the strip, the place in the file to play from.
     */
    public interface IAudioTrimRangeBarListener {
        void onCurrentPositionChange(long mill, boolean fromUser);

        void onTrimStartChange(int startMillSec);

        void onTrimEndChange(int endMillSec);

        void onHandleUp(int startMillSec, int endMillSec);
    }
}
