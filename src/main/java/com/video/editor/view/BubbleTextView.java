/*
 * Fits a possibly multi-line text into the middle of a bubble image and returns the result as one
 * bitmap. Each render copies the bubble and measures the lines with the inherited text paint. It
 * then shrinks the text only when it is too large, and draws each line centred horizontally and
 * the block centred vertically.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;

/**
 * A bubble of the bubble panel on the preview, with a text inside it that the bubble popup edits:
 * the text, in its style, is fitted into the middle of the bubble and drawn with it into the
 * sticker's bitmap.
 */
public class BubbleTextView extends TextSticker {
    private final Bitmap bubble;

    public BubbleTextView(Context context, Bitmap bubble) {
        super(context);
        this.bubble = bubble;
        // Draws the first bitmap once the bubble is assigned; each inherited setter then calls
        // render again.
        render();
    }

    public String getmStr() {
        return getText();
    }

    /** A font by its asset path, or by its file's absolute path. */
    public void setFontPath(String path) {
        // Absolute paths are loaded as font files and anything else as a path inside the assets.
        if (new File(path).isAbsolute()) {
            setFontPathFromFile(path);
        } else {
            setFontPathFromAsset(path);
        }
    }

    @Override
    protected void render() {
        if (bubble == null) {
            return;
        }
        bitmaps.clear();
        // Draws on a mutable ARGB copy, so the bubble bitmap itself is never painted over.
        Bitmap bitmap = bubble.copy(Bitmap.Config.ARGB_8888, true);
        String[] lines = getText().split("\n");
        Paint paint = textPaint();
        // Starts at 1 rather than 0, so a text of only empty lines cannot divide by zero in the
        // scale below.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        // the text block takes at most 80% of the bubble's width and 60% of its height
        float scale = Math.min(1, Math.min(bitmap.getWidth() * 0.8f / width, bitmap.getHeight() * 0.6f / (lineHeight * lines.length)));
        // Example: a 500 px wide bubble and a 600 px line give 400/600, so the text size is scaled
        // by about 0.67. A text that already fits keeps scale 1 and is never enlarged.
        paint.setTextSize(paint.getTextSize() * scale);
        paint.setTextAlign(Paint.Align.CENTER);
        // The free height is halved, and the scaled ascent (a negative value) is then subtracted
        // to place the first baseline below the top of the block.
        float top = (bitmap.getHeight() - lineHeight * scale * lines.length) / 2 - metrics.ascent * scale;
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], bitmap.getWidth() / 2f, top + i * lineHeight * scale, paint);
        }
        bitmaps.add(bitmap);
        invalidate();
    }
}
