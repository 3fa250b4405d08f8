/*
 * Puts a bitmap over the incoming frame. setImageBitmap hands it over from any thread through
 * volatile fields, and onDraw uploads it, works out the share of the viewport it fills keeping its
 * shape, and binds it on texture unit 1. The shader samples sImage inside that box and sTexture
 * outside it. release frees the GL texture and re-arms the upload, so a later draw loads the same
 * bitmap again.
 */
package com.filter.more.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * The picture of an image clip: the bitmap drawn whole in the middle of the frame, as large as it
 * fits; around it the frame below shows through.
 */
public class ImageTypeVideoFilter extends GlFilter {

    /**
     * q maps the output coordinate into the picture's box: with uImageSize (1, 0.5), a y of 0.25
     * gives q.y 0, so rows outside 0.25..0.75 show sTexture. The flip 1.0 - q.y puts the bitmap's
     * first stored row at the top.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "uniform lowp sampler2D sTexture;\n"
                    + "uniform lowp sampler2D sImage;\n"
                    + "uniform vec2 uImageSize;\n"
                    + "void main() {\n"
                    + "  vec2 q = (vTextureCoord - 0.5) / uImageSize + 0.5;\n"
                    + "  if (any(lessThan(q, vec2(0.0))) || any(greaterThan(q, vec2(1.0)))) {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "  } else {\n"
                    + "    gl_FragColor = texture2D(sImage, vec2(q.x, 1.0 - q.y));\n"
                    + "  }\n"
                    + "}\n";

    private volatile Bitmap bitmap;
    /**
     * Raised by setImageBitmap and cleared only once an upload happens, so a recycled or null
     * bitmap leaves it raised for later draws.
     */
    private volatile boolean pending;
    private int imageTexture;
    private final int[] viewport = new int[4];

    public ImageTypeVideoFilter() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /** The picture; it is loaded into GL on the next draw. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        pending = true;
    }

    @Override
    protected void onDraw(long positionMs) {
        // The volatile field is read once, so the upload and the ratio below use the same bitmap
        // even if a new one is set meanwhile.
        Bitmap image = bitmap;
        if (pending && image != null && !image.isRecycled()) {
            pending = false;
            imageTexture = loadTexture(imageTexture, image);
        }
        // the part of the frame the picture takes, keeping the picture's shape
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        float width = 1f;
        float height = 1f;
        // With a 16:9 picture in a 1:1 viewport, imageRatio 1.78 exceeds frameRatio 1, so height
        // becomes 0.56 and width stays 1. With no bitmap or an empty viewport, the box is the
        // whole frame.
        if (image != null && viewport[2] > 0 && viewport[3] > 0) {
            float imageRatio = image.getWidth() / (float) image.getHeight();
            float frameRatio = viewport[2] / (float) viewport[3];
            if (imageRatio > frameRatio) {
                height = frameRatio / imageRatio;
            } else {
                width = imageRatio / frameRatio;
            }
        }
        // The picture goes on unit 1 so that unit 0 keeps the frame as sTexture; the active unit
        // is then set back to 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
        GLES20.glUniform1i(getHandle("sImage"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform2f(getHandle("uImageSize"), width, height);
    }

    @Override
    public void release() {
        if (imageTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = 0;
        }
        // The bitmap is still held while its GL texture is gone, so the next draw must upload it
        // again.
        pending = bitmap != null;
        super.release();
    }
}
