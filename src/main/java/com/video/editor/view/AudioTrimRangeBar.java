package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.video.editor.util.DisplayUtil;

/**
 * The trim panel's strip: the whole file spread over rangeWidth px, centred, with a handle at the
 * trim's start and one at its end. Dragging a handle moves that end of the trim; the listener
 * hears each move and the release. A line shows where the player is (ms in the file).
 */
public class AudioTrimRangeBar extends RecyclerView {
    private IAudioTrimRangeBarListener listener;
    private final Paint shadePaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final Paint playPaint = new Paint();
    private int rangeWidth;
    private int handleWidth;
    private long duration;
    private long trimStartTime;
    private long trimEndTime;
    private int playPosition;
    /** The handle being dragged: 0 none, 1 start, 2 end. */
    private int dragging;

    public AudioTrimRangeBar(Context context) {
        super(context);
    }

    public AudioTrimRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets up the drawing; call before the bar shows. */
    public void initRangeBar() {
        shadePaint.setColor(0x99000000);
        handlePaint.setColor(Color.parseColor("#3d89fb"));
        playPaint.setColor(Color.WHITE);
        handleWidth = DisplayUtil.dipToPx(10);
    }

    public void setRangeWidth(int rangeWidth) {
        this.rangeWidth = rangeWidth;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    public void setTrimStartTime(long trimStartTime) {
        this.trimStartTime = trimStartTime;
        invalidate();
    }

    public void setTrimEndTime(long trimEndTime) {
        this.trimEndTime = trimEndTime;
        invalidate();
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
        invalidate();
    }

    public void setAudioTrimRangeBarListener(IAudioTrimRangeBarListener listener) {
        this.listener = listener;
    }

    private float left() {
        return (getWidth() - rangeWidth) / 2f;
    }

    private float timeToX(long time) {
        return duration > 0 ? left() + rangeWidth * (float) time / duration : left();
    }

    private long xToTime(float x) {
        return rangeWidth > 0 ? Math.round((x - left()) * duration / rangeWidth) : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toStart = Math.abs(x - timeToX(trimStartTime));
                float toEnd = Math.abs(x - timeToX(trimEndTime));
                float reach = handleWidth * 2;
                dragging = Math.min(toStart, toEnd) > reach ? 0 : toStart < toEnd ? 1 : 2;
                if (dragging == 0 && listener != null) {
                    listener.onCurrentPositionChange(Math.max(0, Math.min(duration, xToTime(x))), true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                long time = Math.max(0, Math.min(duration, xToTime(x)));
                if (dragging == 0) {
                    if (listener != null) listener.onCurrentPositionChange(time, true);
                } else if (dragging == 1) {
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
                    listener.onHandleUp((int) trimStartTime, (int) trimEndTime);
                }
                dragging = 0;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float start = timeToX(trimStartTime);
        float end = timeToX(trimEndTime);
        float height = getHeight();
        canvas.drawRect(left(), 0, start, height, shadePaint);
        canvas.drawRect(end, 0, left() + rangeWidth, height, shadePaint);
        canvas.drawRect(start - handleWidth, 0, start, height, handlePaint);
        canvas.drawRect(end, 0, end + handleWidth, height, handlePaint);
        float play = timeToX(playPosition);
        canvas.drawRect(play - 1, 0, play + 1, height, playPaint);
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
