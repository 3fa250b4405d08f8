/*
 * Adds coloured effect periods and a draggable position indicator to the thumbnail range bar. Each
 * mark pairs a start time with the indicator's current position, and its colour comes from the
 * effect's place in the effects list. confirmEdit records how many marks there are, and cancelEdit
 * removes marks back to that count. A drag turns the touch x into a time clamped to the trim
 * range, moves the indicator, and reports the time to the listener.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.video.editor.ext.LooksKt;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects panel's strip: the edit's thumbnails, over them a mark for each effect's period (in
 * the colour of the effect's icon) and the indicator of the current position, which a finger drags.
 * Marks added since the last confirmEdit are dropped by cancelEdit.
 */
public class FxColorIndicatorBar extends ThumbRangeBar {

    /** The colours of the effects' icons, in the order of configOptions(). */
    private static final int[] COLORS = {0x99FF5C5C, 0x99FFBD4A, 0x9999E265, 0x9944D9E6,
            0x995271FF, 0x99B760E6, 0x99FF63B1, 0x99F47B5F};

    private final List<long[]> marks = new ArrayList<>();
    private final List<Integer> markColors = new ArrayList<>();
    /**
     * Number of marks kept at the last confirmEdit; cancelEdit removes only the marks at or above
     * this index.
     */
    private int confirmedMarks;
    private IFxIndicatorBarListener listener;

    public FxColorIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Shows a white playhead at 0 ms from the start, instead of the base bar's hidden -1.
        playheadColor = Color.WHITE;
        playPosition = 0;
    }

    /** The bar is set up when it is made; the panel calls this before the rest. */
    public void initialize() {
    }

    public void setFxIndicatorBarListener(IFxIndicatorBarListener listener) {
        this.listener = listener;
    }

    public long getDuration() {
        return duration;
    }

    /** The indicator is dragged between the trim start and end. */
    public long getTrimStartTime() {
        return trimStartTime;
    }

    public long getTrimEndTime() {
        return trimEndTime;
    }

    /** Marks the period of the named effect from startMs to the indicator's position. */
    public void addMarker(long startMs, String effectName) {
        // Uses the first colour when no effect has the name, and the last match when several do.
        // Example: the tenth effect (index 9) uses COLORS[9 % 8], the second colour.
        int color = COLORS[0];
        List<BottomDialogFragment.Option> effects = LooksKt.configOptions();
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getOptionName().equals(effectName)) {
                color = COLORS[i % COLORS.length];
            }
        }
        // The period ends at the indicator's current position, so the indicator must already be at
        // the period's end before this call.
        marks.add(new long[]{startMs, playPosition});
        markColors.add(color);
        invalidate();
    }

    public void confirmEdit() {
        confirmedMarks = marks.size();
    }

    public void cancelEdit() {
        // Removes from both lists together so that marks and colours keep the same indices.
        while (marks.size() > confirmedMarks) {
            marks.remove(marks.size() - 1);
            markColors.remove(markColors.size() - 1);
        }
        invalidate();
    }

    /** The playback's position (ms). */
    public void setSplitProgress(int positionMs) {
        setIndicatorPosition(positionMs);
    }

    public void setIndicatorPosition(long positionMs) {
        setPlayPosition((int) positionMs);
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        for (int i = 0; i < marks.size(); i++) {
            paint.setColor(markColors.get(i));
            canvas.drawRect(xOf(marks.get(i)[0]), 0, xOf(marks.get(i)[1]), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Does nothing until rangeWidth is set, because timeAt cannot map x to a time without it.
        // Returning true keeps the gesture's events coming even then.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && rangeWidth > 0) {
            // Example: with a trim of 1000–5000 ms, a touch that maps to 6000 ms puts the
            // indicator at 5000.
            long position = Math.max(trimStartTime, Math.min(trimEndTime, timeAt(event.getX())));
            setIndicatorPosition(position);
            if (listener != null) {
                listener.onPositionChanged((int) position);
            }
        }
        return true;
    }

    public interface IFxIndicatorBarListener {
        /** The indicator was dragged to this position (ms). */
        void onPositionChanged(int position);

        void onStartTrimChanged(int position);

        void onEndTrimChanged(int position);
    }
}
