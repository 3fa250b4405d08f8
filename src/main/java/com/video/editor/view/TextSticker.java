/*
 * Turns a styled text into one bitmap held in the inherited bitmap list. Each setter stores one
 * attribute and calls render. render builds a new paint from all the attributes, sizes a bitmap to
 * the widest line and the number of lines, and draws the lines from the top down. Subclasses
 * change the drawing by overriding render and reuse textPaint for the style.
 */
package com.video.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.video.editor.util.DisplayUtil;

import java.util.ArrayList;

/**
 * A text on the preview, timed and edited on the sticker timeline like a sticker. Its text, font,
 * colour, bold and slant come from the text popup; each change draws the text anew into the
 * sticker's one bitmap, which the preview shows and the export takes.
 */
public class TextSticker extends BaseImageView {
    private String text = "";
    private String fontPath = "fonts/Roboto-Regular.ttf";
    private Typeface typeface;
    private int color = Color.WHITE;
    private boolean bold;
    private float skewX;

    public TextSticker(Context context) {
        // Starts with no frames and an empty text, so nothing shows until setText is called.
        super(context, new ArrayList<Bitmap>(), false);
        typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        render();
    }

    /** The asset path or the file of the font. */
    public String getFontPath() {
        return fontPath;
    }

    public void setFontPathFromAsset(String assetPath) {
        // fontPath is assigned only after the typeface is created, so if creation throws, the old
        // path stays.
        typeface = Typeface.createFromAsset(getContext().getAssets(), assetPath);
        fontPath = assetPath;
        render();
    }

    public void setFontPathFromFile(String filePath) {
        typeface = Typeface.createFromFile(filePath);
        fontPath = filePath;
        render();
    }

    /** A colour as "#rrggbb". */
    public void setStringFontColor(String color) {
        // Color.parseColor also accepts "#aarrggbb" and some colour names, and throws on a string
        // it cannot parse.
        this.color = Color.parseColor(color);
        render();
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        render();
    }

    /** The slant: 0, or -0.2 for italic. */
    public float getSkewX() {
        return skewX;
    }

    public void setSkewX(float skewX) {
        this.skewX = skewX;
        render();
    }

    /** A paint of the text's style. */
    protected Paint textPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setFakeBoldText(bold);
        paint.setTextSkewX(skewX);
        // The size is fixed at 28 dp; BubbleTextView rescales it to fit its bubble.
        paint.setTextSize(DisplayUtil.dipToPx(28));
        return paint;
    }

    /** Draws the text, line under line, into the sticker's bitmap; an empty text shows nothing. */
    protected void render() {
        bitmaps.clear();
        if (!text.isEmpty()) {
            Paint paint = textPaint();
            String[] lines = text.split("\n");
            float width = 0;
            for (String line : lines) {
                width = Math.max(width, paint.measureText(line));
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float lineHeight = metrics.descent - metrics.ascent;
            // The padding is a quarter of the text size plus room for the slant. Example: at a 28
            // px size, a skew of -0.2 and a 33 px line, pad is 7 + 6.6 = 13.6 px.
            float pad = paint.getTextSize() / 4 + Math.abs(skewX) * lineHeight;
            Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width + 2 * pad),
                    (int) Math.ceil(lineHeight * lines.length + 2 * pad), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < lines.length; i++) {
                // Each baseline sits one line height below the previous one. Subtracting the
                // negative ascent lowers the first baseline so the tops of the glyphs start at
                // pad.
                canvas.drawText(lines[i], pad, pad - metrics.ascent + i * lineHeight, paint);
            }
            bitmaps.add(bitmap);
        }
        invalidate();
    }
}
