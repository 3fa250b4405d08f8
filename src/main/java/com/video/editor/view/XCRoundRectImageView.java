/*
 * Draws either the ImageView's image through a rounded-rectangle clip path or, when no drawable is
 * set, a rounded rectangle filled with the paint's colour; setColor clears the drawable to switch
 * to the second mode. The paint starts transparent, so a view with no image shows nothing until
 * setColor is called. A radius of 0 gives square corners.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view with rounded corners: its image clipped to a rounded rectangle, or, with no image,
 * the rectangle filled with its colour (a colour swatch).
 */
public class XCRoundRectImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private float radius;

    public XCRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.TRANSPARENT);
    }

    /** The corners' radius in pixels. */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /** Shows the colour in place of any image. */
    public void setColor(int color) {
        setImageDrawable(null);
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        if (getDrawable() == null) {
            canvas.drawRoundRect(rect, radius, radius, paint);
            return;
        }
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // save and restore bracket the clip so that it applies only to the image drawn by
        // super.onDraw.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
