/*
 * Stores progress as a float between min and max and maps it linearly onto a track inset 24 dp
 * from each padded side. A touch down starts a drag that snaps each position to one decimal and
 * reports changes through onProgressChanged; up or cancel ends the drag with getProgressOnActionUp
 * and getProgressOnFinally. When a CustomSectionTextArray is set, sectionCount + 1 evenly spaced
 * marks take their labels from it. onDraw paints the track, the marks and the thumb, plus a bubble
 * while dragging.
 */
package com.video.editor.view.bubbleseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.video.editor.R;

import java.util.Locale;

/**
 * Horizontal seek bar from min to max (layout attributes bsb_min, bsb_max, bsb_section_count).
 * While the thumb is dragged a bubble above it shows the value, or the custom text of the section
 * mark it stands on. Values are kept to one decimal.
 */
public class BubbleSeekBar extends View {
    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int PROGRESS_COLOR = 0xFF3D89FB;
    private static final int LABEL_COLOR = 0xFF9E9E9E;

    private float min;
    private float max;
    private float progress;
    private int sectionCount;
    private SparseArray<String> sectionTexts;
    private CustomSectionTextArray customSectionTextArray;
    private OnProgressChangedListener listener;
    /**
     * True only between a touch down and its up or cancel; while set, the thumb is larger and the
     * bubble shows.
     */
    private boolean dragging;

    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubbleRect = new RectF();

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        // At least one section, so sectionValue and bubbleText never divide by zero.
        sectionCount = Math.max(1, a.getInt(R.styleable.BubbleSeekBar_bsb_section_count, 10));
        a.recycle();
        progress = min;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public float getMin() {
        return min;
    }

    /** Takes effect on the thumb at refresh() or the next setProgress. */
    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    /** Moves the thumb from code: reports onProgressChanged and getProgressOnFinally with fromUser false. */
    public void setProgress(float progress) {
        // Clamped but not rounded to one decimal, unlike touch input: 3.14 stays 3.14 here, while
        // a drag yields 3.1.
        this.progress = clamp(progress);
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), this.progress, false);
            listener.getProgressOnFinally(this, getProgress(), this.progress, false);
        }
        invalidate();
    }

    /** Re-lays out the bar after min/max changed: the progress is kept inside the new range. */
    public void refresh() {
        progress = clamp(progress);
        // The section labels depend on min and max, so they are rebuilt; with no
        // CustomSectionTextArray this step does nothing.
        buildSectionTexts();
        requestLayout();
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setCustomSectionTextArray(CustomSectionTextArray customSectionTextArray) {
        this.customSectionTextArray = customSectionTextArray;
        buildSectionTexts();
        invalidate();
    }

    /**
     * Offers the customiser a default label for every mark from 0 to sectionCount, keyed by
     * section index, and keeps whatever array it returns; only keys in that array are drawn. With
     * min 0, max 100 and 10 sections, the defaults are 0, 10, … 100.
     */
    private void buildSectionTexts() {
        if (customSectionTextArray == null) {
            return;
        }
        SparseArray<String> array = new SparseArray<>();
        for (int i = 0; i <= sectionCount; i++) {
            array.put(i, format(sectionValue(i)));
        }
        sectionTexts = customSectionTextArray.onCustomize(sectionCount, array);
    }

    private int getProgress() {
        // Rounds half up: 2.5 gives 3 and -2.5 gives -2 as the int progress.
        return Math.round(progress);
    }

    private float sectionValue(int section) {
        // With min 10, max 20 and 4 sections, section 1 is 12.5.
        return min + (max - min) * section / sectionCount;
    }

    private float clamp(float value) {
        // Also works for a reversed range: with min 10 and max 0, 15 becomes 10 and -3 becomes 0.
        return Math.max(Math.min(min, max), Math.min(Math.max(min, max), value));
    }

    private static String format(float value) {
        // Whole values print without a decimal point (5.0 as "5"), others with one decimal;
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return value == (int) value ? String.valueOf((int) value) : String.format(Locale.US, "%.1f", value);
    }

    private float trackLeft() {
        return getPaddingLeft() + 24 * dp;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 24 * dp;
    }

    private float xOf(float value) {
        // A zero-width range puts every value at the track's left end instead of dividing by zero.
        float fraction = max == min ? 0f : (value - min) / (max - min);
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed 76 dp content height: the bubble spans 2 to 28 dp, the track sits at 44 dp and the
        // label baselines at 70 dp.
        int height = (int) (76 * dp) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) (200 * dp), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float trackY = getPaddingTop() + 44 * dp;
        float thumbX = xOf(progress);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * dp);
        paint.setColor(TRACK_COLOR);
        canvas.drawLine(trackLeft(), trackY, trackRight(), trackY, paint);
        paint.setColor(PROGRESS_COLOR);
        canvas.drawLine(trackLeft(), trackY, thumbX, trackY, paint);

        if (sectionTexts != null) {
            for (int i = 0; i < sectionTexts.size(); i++) {
                float x = xOf(sectionValue(sectionTexts.keyAt(i)));
                paint.setColor(x <= thumbX ? PROGRESS_COLOR : TRACK_COLOR);
                canvas.drawCircle(x, trackY, 3 * dp, paint);
                paint.setColor(LABEL_COLOR);
                canvas.drawText(sectionTexts.valueAt(i), x, trackY + 26 * dp, paint);
            }
        }

        paint.setColor(PROGRESS_COLOR);
        canvas.drawCircle(thumbX, trackY, (dragging ? 10 : 8) * dp, paint);

        if (dragging) {
            String text = bubbleText();
            // The bubble is the text width plus 8 dp on each side, centred on the thumb, and is
            // drawn in the progress colour still set on the paint.
            float halfWidth = paint.measureText(text) / 2 + 8 * dp;
            bubbleRect.set(thumbX - halfWidth, getPaddingTop() + 2 * dp, thumbX + halfWidth, getPaddingTop() + 28 * dp);
            canvas.drawRoundRect(bubbleRect, 13 * dp, 13 * dp, paint);
            paint.setColor(Color.WHITE);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Moving the baseline by half of ascent plus descent centres the glyphs vertically in
            // the bubble.
            canvas.drawText(text, thumbX, bubbleRect.centerY() - (metrics.ascent + metrics.descent) / 2, paint);
        }
    }

    /** The custom text of the section mark the progress stands on, else the value. */
    private String bubbleText() {
        if (sectionTexts != null) {
            // A mark counts as reached within a tenth of a section step. For a range of 0–100 with
            // 10 sections the step is 10, so progress 30.5 shows mark 3's text and 31 shows "31".
            float step = Math.abs(max - min) / sectionCount;
            for (int i = 0; i < sectionTexts.size(); i++) {
                if (Math.abs(sectionValue(sectionTexts.keyAt(i)) - progress) < step / 10) {
                    return sectionTexts.valueAt(i);
                }
            }
        }
        return format(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling parents from taking over the horizontal drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an up or cancel that ends a drag reports the final callbacks, and it does
                // so even when the value never changed.
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.getProgressOnActionUp(this, getProgress(), progress);
                        listener.getProgressOnFinally(this, getProgress(), progress, true);
                    }
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        float width = trackRight() - trackLeft();
        // Touches outside the track pin to its ends; a track of zero or negative width, as before
        // layout, maps to min.
        float fraction = width <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        // Snaps to one decimal, then clamps: with min 0 and max 10, a fraction of 0.337 gives
        // 3.37, rounded to 3.4.
        float value = clamp(Math.round((min + (max - min) * fraction) * 10) / 10f);
        if (value != progress) {
            progress = value;
            if (listener != null) {
                listener.onProgressChanged(this, getProgress(), progress, true);
            }
        }
        invalidate();
    }

    /**
     * The int argument is the float rounded by getProgress. fromUser is true only for touch, and
     * false for setProgress.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * Receives the default labels and returns the marks to draw; returning null hides every mark
     * and makes the bubble show the plain value.
     */
    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }
}
