/*
 * Draws the decoder's external texture into a 2D output by a layout. Setters on any thread publish
 * values through volatile fields, and onDraw on the GL thread copies them into uniforms along with
 * the SurfaceTexture matrix and the background bitmap's texture. Per pixel, the shader picks the
 * frame inside the video rect, and otherwise the solid colour, the bitmap, or a 5x5 box blur of
 * the frame mapped over the background rect. The class also forwards the end of playback to a
 * Handler when looping is off.
 */
package com.filter.more.filter;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;

import com.google.android.exoplayer2.Player;

/**
 * Draws the decoder's frame into the output: the video inside its rect, and around it the
 * background (1 a colour, 2 a bitmap, otherwise the frame itself blurred and stretched over the
 * background rect). In ratio mode 0 the frame fills the background rect instead. Rects are left,
 * top, right, bottom in fractions of the output, top down.
 */
public class TestFilter extends GlFilter {

    /**
     * p flips vTextureCoord to top-down so it matches the rects' fractions. frame() maps p into a
     * rect's 0..1 space and flips y back before the texture matrix: rect (0, 0.25, 1, 0.75) with
     * p.y 0.5 gives q.y 0.5. The blur averages 25 samples on a grid spaced by uBlurStep, two steps
     * each way.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "uniform sampler2D sBackground;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "uniform vec4 uVideoRect;\n"
                    + "uniform vec4 uBackRect;\n"
                    + "uniform vec4 uBackColor;\n"
                    + "uniform int uBackType;\n"
                    + "uniform int uRatioMode;\n"
                    + "uniform vec2 uBlurStep;\n"
                    + "vec4 frame(vec4 rect, vec2 p) {\n"
                    + "  vec2 q = (p - rect.xy) / (rect.zw - rect.xy);\n"
                    + "  return texture2D(sTexture, (uTexMatrix * vec4(q.x, 1.0 - q.y, 0.0, 1.0)).xy);\n"
                    + "}\n"
                    + "void main() {\n"
                    + "  vec2 p = vec2(vTextureCoord.x, 1.0 - vTextureCoord.y);\n"
                    + "  if (uRatioMode == 0) { gl_FragColor = frame(uBackRect, p); return; }\n"
                    + "  if (all(greaterThanEqual(p, uVideoRect.xy)) && all(lessThanEqual(p, uVideoRect.zw))) {\n"
                    + "    gl_FragColor = frame(uVideoRect, p); return;\n"
                    + "  }\n"
                    + "  if (uBackType == 1) { gl_FragColor = uBackColor; return; }\n"
                    + "  if (uBackType == 2) { gl_FragColor = texture2D(sBackground, vec2(p.x, p.y)); return; }\n"
                    + "  vec4 sum = vec4(0.0);\n"
                    + "  for (int x = -2; x <= 2; x++) {\n"
                    + "    for (int y = -2; y <= 2; y++) {\n"
                    + "      sum += frame(uBackRect, p + vec2(float(x), float(y)) * uBlurStep);\n"
                    + "    }\n"
                    + "  }\n"
                    + "  gl_FragColor = sum / 25.0;\n"
                    + "}\n";

    /**
     * The setters replace these arrays whole rather than writing into them, so onDraw, which reads
     * each reference once, sees all four values of one call. The defaults cover the whole output.
     */
    volatile float[] videoRect = {0f, 0f, 1f, 1f};
    volatile float[] backgroundRect = {0f, 0f, 1f, 1f};
    private volatile float[] backgroundColor = {1f, 1f, 1f, 1f};
    /**
     * By default the video is surrounded by opaque white: type 1 with the colour above. Ratio mode
     * 1 applies the video rect, and ratio 1 gives the same blur step on both axes.
     */
    private volatile int backgroundType = 1;
    private volatile int ratioMode = 1;
    private volatile float ratio = 1f;
    /**
     * Starts as the identity and is only copied into, so the caller may reuse the array it passes
     * to setTexMatrix.
     */
    private final float[] texMatrix = new float[16];
    private Handler handler;
    private boolean looping;
    /**
     * Taken and cleared by onDraw. bitmapTexture is 0 until the first upload and is passed back to
     * loadTexture for later ones.
     */
    private volatile Bitmap pendingBitmap;
    private int bitmapTexture;

    public TestFilter() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setVideoRect(float left, float top, float right, float bottom) {
        videoRect = new float[]{left, top, right, bottom};
    }

    public void setBackgroundRect(float left, float top, float right, float bottom) {
        backgroundRect = new float[]{left, top, right, bottom};
    }

    /** Channels from 0 to 1. */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        backgroundColor = new float[]{red, green, blue, alpha};
    }

    public void setBackgroundType(int backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setRatioMode(int ratioMode) {
        this.ratioMode = ratioMode;
    }

    /** Width over height of the output; the blur steps are kept square with it. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /** The background picture; it is loaded into GL on the next draw. */
    public void setBitmap(Bitmap bitmap) {
        pendingBitmap = bitmap;
    }

    /** Receives message 1 when playback ends and the preview does not loop. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** The player's state (ExoPlayer's Player.STATE_*); the end of playback pauses the player. */
    public void setPlaybackState(int state) {
        // Only the ended state sends anything, and only when looping is off and a handler is set.
        // Message 1 carries no data.
        if (state == Player.STATE_ENDED && !looping && handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    /** The SurfaceTexture's transform of the frame now in the texture. */
    public void setTexMatrix(float[] matrix) {
        // Copies exactly 16 floats, so a shorter array throws ArrayIndexOutOfBoundsException.
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    @Override
    protected int getTextureTarget() {
        // The input is the SurfaceTexture's external OES texture, which matches samplerExternalOES
        // in the shader.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected void onDraw(long positionMs) {
        // Read once into a local, so the null check and the upload use the same bitmap; each set
        // bitmap is uploaded once.
        Bitmap bitmap = pendingBitmap;
        if (bitmap != null) {
            pendingBitmap = null;
            bitmapTexture = loadTexture(bitmapTexture, bitmap);
        }
        // The background goes on unit 1, leaving unit 0 for the frame. Before any bitmap arrives,
        // bitmapTexture is 0 and texture name 0 is bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
        GLES20.glUniform1i(getHandle("sBackground"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniformMatrix4fv(getHandle("uTexMatrix"), 1, false, texMatrix, 0);
        // Each reference is read once, so the four components sent below come from one setter
        // call.
        float[] v = videoRect;
        float[] b = backgroundRect;
        float[] c = backgroundColor;
        GLES20.glUniform4f(getHandle("uVideoRect"), v[0], v[1], v[2], v[3]);
        GLES20.glUniform4f(getHandle("uBackRect"), b[0], b[1], b[2], b[3]);
        GLES20.glUniform4f(getHandle("uBackColor"), c[0], c[1], c[2], c[3]);
        GLES20.glUniform1i(getHandle("uBackType"), backgroundType);
        GLES20.glUniform1i(getHandle("uRatioMode"), ratioMode);
        // The x step is 0.01 of the width and the y step is 0.01·ratio of the height. At ratio
        // 16/9 the y step is 0.0178, and both equal 0.01 of the width in pixels, so the blur is
        // square.
        GLES20.glUniform2f(getHandle("uBlurStep"), 0.01f, 0.01f * ratio);
    }

    @Override
    public void release() {
        // Only the background texture is freed here; the Bitmap object is left as it is.
        if (bitmapTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
            bitmapTexture = 0;
        }
        super.release();
    }
}
