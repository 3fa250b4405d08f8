/*
 * Custom view that stays hidden until start(), then redraws itself every 30 ms, each time drawing
 * a three-quarter arc 10 degrees further round, so a full turn takes 36 frames, about 1.1 s.
 */
package com.progress.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc that tells a download is running: it shows and turns from start() to stop().
 */
public class RotateLoading extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private float angle;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        setVisibility(GONE);
    }

    public void start() {
        started = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stop() {
        started = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!started) {
            return;
        }
        // Insetting by the stroke width keeps the 4 dp stroke inside the view's bounds.
        float inset = paint.getStrokeWidth();
        canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), angle, 270, false, paint);
        angle = (angle + 10) % 360;
        // Schedules the next frame; the loop ends because stop() clears started and hides the
        // view.
        postInvalidateDelayed(30);
    }
}
