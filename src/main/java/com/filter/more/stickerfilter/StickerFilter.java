/*
 * Draws the input through the base filter, then overlays one sticker frame with an inner GlFilter
 * pass into a square viewport centred on the sticker's rect. The square's side is the rect's
 * diagonal, so the turned rect always fits inside it. The vertex shader shrinks the quad to the
 * rect's share of the square, flips it and rotates it. Frame textures are uploaded when first
 * shown and freed on release.
 */
package com.filter.more.stickerfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.filter.more.filter.GlFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a sticker over the frame: its bitmap (animated: the frame of the moment, one each FRAME_MS)
 * in its rectangle, turned by its rotation, from startTime to endTime of the edit (ms). The
 * rectangle is in pixels from the bottom left: of the preview's container as setViewport gives it,
 * then of the output once the export scales it (setStickerRect).
 */
public class StickerFilter extends GlFilter {

    /** How long each frame of an animated sticker shows, in the preview too. */
    public static final int FRAME_MS = 66;

    // the quad scaled to the sticker's share of a square viewport, flipped (bitmaps are stored top
    // row first) and turned
    private static final String STICKER_VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "uniform vec2 uScale;\n"
                    + "uniform float uAngle;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  vec2 p = aPosition.xy * uScale;\n"
                    + "  float c = cos(uAngle);\n"
                    + "  float s = sin(uAngle);\n"
                    + "  gl_Position = vec4(p.x * c - p.y * s, p.x * s + p.y * c, 0.0, 1.0);\n"
                    + "  vTextureCoord = aTextureCoord.xy;\n"
                    + "}\n";

    /**
     * Both are public and read on every draw. Replacing frameBitmaps with a list of another size
     * makes texture() delete and reallocate all frame textures.
     */
    public boolean isAnimated;
    public List<Bitmap> frameBitmaps = new ArrayList<>();

    private int stickerX;
    private int stickerY;
    private int stickerWidth;
    private int stickerHeight;
    private float rotateDegree;
    /**
     * GL names indexed like frameBitmaps; 0 marks a frame not uploaded yet.
     */
    private int[] textures = new int[0];

    /**
     * The pass has its own program. The negative y scale flips the bitmap, and the angle is
     * negated because GL turns counter-clockwise for positive angles.
     */
    private final GlFilter stickerPass = new GlFilter(STICKER_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER) {
        @Override
        protected void onDraw(long positionMs) {
            float side = diagonal();
            // For a 300x400 rect the diagonal is 500, so uScale is (0.6, -0.8) and the quad covers
            // 60% by 80% of the square.
            GLES20.glUniform2f(getHandle("uScale"), stickerWidth / side, -stickerHeight / side);
            GLES20.glUniform1f(getHandle("uAngle"), (float) Math.toRadians(-rotateDegree));
        }
    };

    /**
     * The context is neither kept nor used.
     */
    public StickerFilter(Context context) {
    }

    /** The sticker's rectangle on the preview's container. */
    public void setViewport(int x, int y, int width, int height) {
        setStickerRect(x, y, width, height);
    }

    /** The sticker's rectangle on the output. */
    public void setStickerRect(int x, int y, int width, int height) {
        stickerX = x;
        stickerY = y;
        stickerWidth = width;
        stickerHeight = height;
    }

    public int getStickerX() {
        return stickerX;
    }

    public int getStickerY() {
        return stickerY;
    }

    public int getStickerWidth() {
        return stickerWidth;
    }

    public int getStickerHeight() {
        return stickerHeight;
    }

    /** Clockwise, as the preview turns it. */
    public void setRotateDegree(float rotateDegree) {
        this.rotateDegree = rotateDegree;
    }

    /** The frame shown at positionMs of the edit. */
    private int frameIndex(long positionMs) {
        // With 10 frames, 1000 ms after startTime gives 1000/66 = 15, and 15 % 10 = frame 5. Times
        // before startTime clamp to frame 0, and a still or empty list always gives 0.
        return isAnimated && !frameBitmaps.isEmpty()
                ? (int) (Math.max(0, positionMs - startTime) / FRAME_MS % frameBitmaps.size()) : 0;
    }

    /** The input as it is, then the sticker blended over it while its time runs. */
    @Override
    public void draw(int texName, long positionMs) {
        // The input is always drawn, even outside the sticker's time.
        super.draw(texName, positionMs);
        // endTime is exclusive: at exactly endTime nothing is overlaid.
        if (frameBitmaps.isEmpty() || positionMs < startTime || positionMs >= endTime) {
            return;
        }
        // The current viewport is saved so it can be restored after the sticker pass.
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int side = (int) Math.ceil(diagonal());
        // A 300x400 rect at (100, 50) with side 500 gets the viewport (0, 0, 500, 500). Integer
        // division rounds the offsets toward zero, and the square may reach past the output.
        GLES20.glViewport(stickerX + (stickerWidth - side) / 2, stickerY + (stickerHeight - side) / 2, side, side);
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects colours already multiplied by alpha, and
        // keeps 1 - alpha of what lies beneath.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        stickerPass.draw(texture(frameIndex(positionMs)), positionMs);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Blending is switched off and the saved viewport restored, so later drawing covers the
        // same area as before.
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    private float diagonal() {
        // Kept at least 1, so uScale never divides by zero for an empty rect.
        return Math.max(1f, (float) Math.hypot(stickerWidth, stickerHeight));
    }

    /** The frame's texture, uploaded the first time it shows. */
    private int texture(int index) {
        // Any change in the size of frameBitmaps discards every texture, and the new array starts
        // with all zeros.
        if (textures.length != frameBitmaps.size()) {
            deleteTextures();
            textures = new int[frameBitmaps.size()];
        }
        if (textures[index] == 0) {
            // Passing 0 asks loadTexture for a fresh texture. Unbinding afterwards leaves no
            // sticker texture bound on the active unit.
            textures[index] = loadTexture(0, frameBitmaps.get(index));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return textures[index];
    }

    private void deleteTextures() {
        // GL ignores name 0 in glDeleteTextures, so slots never uploaded need no special case.
        if (textures.length > 0) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
    }

    @Override
    public void release() {
        // Frees the base program, the inner pass and all frame textures. Resetting textures to
        // empty makes a later draw upload every frame again.
        super.release();
        stickerPass.release();
        deleteTextures();
        textures = new int[0];
    }
}
