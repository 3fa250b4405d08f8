/*
 * Stores one slider value. On every draw it hands that value, and the pixel step of the current
 * viewport, to a shader built by shader().
 */
package com.filter.more.filter;

import android.opengl.GLES20;

/**
 * A filter driven by one value, the adjustment panel's slider value (0 draws the frame as it is).
 * Its shader gets the value as uProgress, the frame's pixel size as uStep, and works on the colour
 * c of the pixel at uv.
 */
public class GlDynamicValueFilter extends GlFilter {

    private final String filterName;
    /**
     * volatile, so a value written on one thread is seen by the drawing thread without locking.
     */
    private volatile float adjustProgress;
    /**
     * Reused on every draw to avoid allocating an array each frame.
     */
    private final int[] viewport = new int[4];

    public GlDynamicValueFilter(String filterName, String fragmentShader) {
        super(DEFAULT_VERTEX_SHADER, fragmentShader);
        this.filterName = filterName;
    }

    /** A fragment shader that runs body on c and writes c back clamped. */
    protected static String shader(String body) {
        // l is the pixel's luma (0.299, 0.587, 0.114 weights), ready for bodies that need it. The
        // final clamp keeps body results within 0..1.
        return "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform float uProgress;\n"
                + "uniform vec2 uStep;\n"
                + "void main() {\n"
                + "  vec2 uv = vTextureCoord;\n"
                + "  vec4 t = texture2D(sTexture, uv);\n"
                + "  vec3 c = t.rgb;\n"
                + "  float l = dot(c, vec3(0.299, 0.587, 0.114));\n"
                + body
                + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), t.a);\n"
                + "}\n";
    }

    /** The FilterType name the export builds this filter again by. */
    public String getFilterName() {
        return filterName;
    }

    public float getAdjustProgress() {
        return adjustProgress;
    }

    public void setAdjustProgress(float adjustProgress) {
        this.adjustProgress = adjustProgress;
    }

    @Override
    protected void onDraw(long positionMs) {
        // Reads the current viewport size. Example: 1080 wide gives uStep.x = 1/1080; Math.max
        // guards a zero size.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glUniform1f(getHandle("uProgress"), adjustProgress);
        GLES20.glUniform2f(getHandle("uStep"), 1f / Math.max(1, viewport[2]), 1f / Math.max(1, viewport[3]));
    }
}
