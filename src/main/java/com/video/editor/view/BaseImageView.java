/*
 * Drawing and touch share one model: a centre stored as a share of the view's size, a scale and a
 * rotation, from which getStickerRect builds the bounds each time. onDraw asks the activity for
 * the playback position to decide visibility and the gif frame, and it schedules its own next
 * redraw. onTouchEvent moves the centre with one finger and changes scale and rotation with two.
 * It tests the first touch against the turned sticker through onSticker.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.filter.more.stickerfilter.StickerFilter;
import com.video.editor.VideoEditActivity;
import com.video.editor.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker on the preview: its frames (animated ones change each StickerFilter.FRAME_MS) drawn
 * where the user drags it, at the size and turn two fingers give it. It shows from startTime to
 * endTime of the edit (ms), and always while it is being edited (then framed). The view fills its
 * parent, the preview's container, so the sticker can go anywhere on it; touches off the sticker
 * pass to the views below.
 */
public class BaseImageView extends View {

    /**
     * Edit times in ms; the sticker shows while startTime ≤ position < endTime.
     */
    public int startTime;
    public int endTime;

    protected final List<Bitmap> bitmaps;
    protected final boolean isGif;
    private boolean inEdit;
    // the sticker's centre as a share of the view's size, its scale and its turn (degrees, clockwise)
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float scale = 1f;
    private float rotation;

    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;
    private final Paint framePaint = new Paint();

    public BaseImageView(Context context, List<Bitmap> bitmaps, boolean isGif) {
        super(context);
        // A copy, so the caller's list can change without changing the frames; getBitmaps hands
        // out this copy itself.
        this.bitmaps = new ArrayList<>(bitmaps);
        this.isGif = isGif;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DisplayUtil.dipToPx(1.5f));
        framePaint.setColor(Color.WHITE);
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public boolean isGif() {
        return isGif;
    }

    public boolean isInEdit() {
        return inEdit;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    /** The sticker's bounds before its turn, in the view's pixels. */
    public RectF getStickerRect() {
        // The size is the first frame's size times scale, and all frames are drawn into this one
        // rectangle.
        float width = bitmaps.isEmpty() ? 0 : bitmaps.get(0).getWidth() * scale;
        float height = bitmaps.isEmpty() ? 0 : bitmaps.get(0).getHeight() * scale;
        float x = centerX * getWidth();
        float y = centerY * getHeight();
        return new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
    }

    /** Degrees, clockwise. */
    public float getStickerRotation() {
        return rotation;
    }

    private long position() {
        // The view must live in a VideoEditActivity, or this cast throws.
        return ((VideoEditActivity) getContext()).getTotalPosition();
    }

    private boolean showing() {
        long position = position();
        return !bitmaps.isEmpty() && (inEdit || position >= startTime && position < endTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // follows playback: the time decides whether it shows, and which frame
        postInvalidateDelayed(StickerFilter.FRAME_MS);
        // The redraw is scheduled before this return, so a hidden sticker keeps checking and
        // appears when playback reaches startTime.
        if (!showing()) {
            return;
        }
        // Frames cycle from startTime: with 4 frames, 9 frame times after startTime gives frame 9
        // % 4 = 1. Before startTime, as in edit mode, it shows frame 0.
        int frame = isGif ? (int) (Math.max(0, position() - startTime) / StickerFilter.FRAME_MS % bitmaps.size()) : 0;
        RectF rect = getStickerRect();
        canvas.save();
        // Turned about its own centre, so the edit outline turns with it.
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        canvas.drawBitmap(bitmaps.get(frame), null, rect, null);
        if (inEdit) {
            canvas.drawRect(rect, framePaint);
        }
        canvas.restore();
    }

    /** Whether a point of the view lies on the sticker, its turn undone. */
    private boolean onSticker(float x, float y) {
        RectF rect = getStickerRect();
        // Turns the point by -rotation about the centre and tests it against the unturned bounds,
        // so a point on the turned sticker lands inside.
        double angle = Math.toRadians(-rotation);
        float dx = x - rect.centerX();
        float dy = y - rect.centerY();
        return rect.contains(rect.centerX() + (float) (dx * Math.cos(angle) - dy * Math.sin(angle)),
                rect.centerY() + (float) (dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!showing() || !onSticker(event.getX(), event.getY())) {
                    // Returning false leaves the gesture to the views below, since this view
                    // covers the whole preview.
                    return false;
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starts the pinch from the two fingers' current distance and angle, so the
                // sticker does not jump.
                lastSpan = span(event);
                lastAngle = angle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays leads the drag from where it is
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    float angle = angle(event);
                    // A zero start distance would divide by zero, so scaling waits for the next
                    // move.
                    if (lastSpan > 0) {
                        scale *= span / lastSpan;
                    }
                    // The angle jumps by 360 when atan2 crosses ±180 (179 to -179 adds -358),
                    // which leaves the sticker looking the same.
                    rotation += angle - lastAngle;
                    lastSpan = span;
                    lastAngle = angle;
                } else if (getWidth() > 0 && getHeight() > 0) {
                    // Moves are stored as shares of the view's size, so the place holds if the
                    // view resizes; a zero-size view ignores the drag.
                    centerX += (event.getX() - lastX) / getWidth();
                    centerY += (event.getY() - lastY) / getHeight();
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        // Only the first two pointers count, so a third finger has no effect.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
