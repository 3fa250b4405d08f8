/*
 * Maps a filter name to a new GlFilter. Adjustment names and the image name go to their own
 * classes, effect and transition names to shader source kept in two static maps, and any other
 * name to a look read from assets. effect() and transition() wrap each shader body with the shared
 * inputs and uv (and d for transitions). Their inner filters feed uTime or uProgress each frame
 * from the GlFilter timing fields. Every call builds a fresh filter, whose GL program is made on
 * its first draw.
 */
package com.filter.more.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a filter again from its name, for the preview and for the export. The names of the
 * adjustments, the press-and-hold effects, the transitions and the image clips' picture are built
 * in; any other name is a look (the filter panel's choice) whose fragment shader is the asset at
 * configPath.
 */
public class FilterType {

    /**
     * Adjustment names, each built by its own filter class in createGlFilter.
     */
    public static final String BRIGHTNESS = "brightness";
    public static final String CONTRAST = "contrast";
    public static final String WHITE_BALANCE = "white_balance";
    public static final String SATURATION = "saturation";
    public static final String SHADOW = "shadow";
    public static final String HIGHLIGHT = "highlight";
    public static final String HUE = "hue";
    public static final String VIGNETTE = "vignette";
    public static final String SHARPEN = "sharpen";
    public static final String HAZE = "haze";

    /**
     * Effect names are the EFFECTS keys. Lookups compare exactly, so case and spacing must match.
     */
    public static final String SOUL = "Soul";
    public static final String SHAKE = "Shake";
    public static final String FLASH = "Flash";
    public static final String GLITCH = "Glitch";
    public static final String ZOOM = "Zoom";
    public static final String MIRROR = "Mirror";
    public static final String WAVE = "Wave";
    public static final String SPLIT = "Split";

    /**
     * Transition names are the TRANSITIONS keys; "Zoom In" includes the space.
     */
    public static final String FADE = "Fade";
    public static final String WHITE = "White";
    public static final String SLIDE = "Slide";
    public static final String ZOOM_IN = "Zoom In";
    public static final String BLUR = "Blur";
    public static final String SPIN = "Spin";
    public static final String PIXELATE = "Pixelate";

    public static final String IMAGE = "image";

    /** The effects' fragment shaders: each works on uv and has uTime, the seconds since its start. */
    private static final Map<String, String> EFFECTS = new HashMap<>();

    static {
        // p = fract(uTime / 0.7) repeats every 0.7 s. The ghost samples a shrinking central area,
        // so it grows up to 1.3x while its mix falls from 0.4 to 0. Example: at 0.35 s, p is 0.5,
        // giving a 1.15x ghost at 0.2 mix.
        EFFECTS.put(SOUL, effect("  float p = fract(uTime / 0.7);\n"
                + "  vec4 ghost = texture2D(sTexture, (uv - 0.5) / (1.0 + 0.3 * p) + 0.5);\n"
                + "  gl_FragColor = mix(texture2D(sTexture, uv), ghost, 0.4 * (1.0 - p));\n"));
        // Repeats every 0.5 s, zooming up to 1.1x while red and blue are sampled up to 0.02 apart,
        // in opposite directions.
        EFFECTS.put(SHAKE, effect("  float p = fract(uTime / 0.5);\n"
                + "  vec2 q = (uv - 0.5) / (1.0 + 0.1 * p) + 0.5;\n"
                + "  vec2 o = vec2(0.02) * p;\n"
                + "  gl_FragColor = vec4(texture2D(sTexture, q + o).r, texture2D(sTexture, q).g, texture2D(sTexture, q - o).b, 1.0);\n"));
        // Each 0.6 s cycle starts 60% toward white and fades back to the plain frame.
        EFFECTS.put(FLASH, effect("  vec4 c = texture2D(sTexture, uv);\n"
                + "  gl_FragColor = vec4(mix(c.rgb, vec3(1.0), 0.6 * (1.0 - fract(uTime / 0.6))), c.a);\n"));
        // n is a pseudo-random value per horizontal band (24 bands) and per time step (12 per
        // second). Only bands with n above 0.8 get a red and blue split, at most (1 - 0.8) * 0.3 =
        // 0.06 wide.
        EFFECTS.put(GLITCH, effect("  float n = fract(sin(floor(uv.y * 24.0) * 12.9898 + floor(uTime * 12.0) * 78.233) * 43758.5453);\n"
                + "  vec2 o = vec2(n > 0.8 ? (n - 0.8) * 0.3 : 0.0, 0.0);\n"
                + "  gl_FragColor = vec4(texture2D(sTexture, uv + o).r, texture2D(sTexture, uv).g, texture2D(sTexture, uv - o).b, 1.0);\n"));
        // abs(sin(3t)) pulses the zoom between 1x and 1.25x about once every 1.05 s (pi / 3).
        EFFECTS.put(ZOOM, effect("  gl_FragColor = texture2D(sTexture, (uv - 0.5) / (1.0 + 0.25 * abs(sin(uTime * 3.0))) + 0.5);\n"));
        // Both halves sample the left half, so the right half mirrors it. Example: x 0.8 samples
        // 0.2.
        EFFECTS.put(MIRROR, effect("  gl_FragColor = texture2D(sTexture, vec2(0.5 - abs(uv.x - 0.5), uv.y));\n"));
        // A horizontal ripple of up to 0.02 that travels with time.
        EFFECTS.put(WAVE, effect("  gl_FragColor = texture2D(sTexture, uv + vec2(0.02 * sin(uv.y * 20.0 + uTime * 6.0), 0.0));\n"));
        // fract(uv * 2.0) repeats the whole frame in a 2 by 2 grid.
        EFFECTS.put(SPLIT, effect("  gl_FragColor = texture2D(sTexture, fract(uv * 2.0));\n"));
    }

    /**
     * The transitions' fragment shaders: each works on uv and uProgress, 0 to 1 over its period
     * with the cut at 0.5, and d, which is 1 at the cut and 0 at both ends.
     */
    private static final Map<String, String> TRANSITIONS = new HashMap<>();

    static {
        // Darkens to full black at the cut, then brightens back.
        TRANSITIONS.put(FADE, transition("  gl_FragColor = vec4(texture2D(sTexture, uv).rgb * (1.0 - d), 1.0);\n"));
        TRANSITIONS.put(WHITE, transition("  gl_FragColor = vec4(mix(texture2D(sTexture, uv).rgb, vec3(1.0), d), 1.0);\n"));
        // Before the cut the offset grows from 0 to 1 and the frame slides out to the left. After
        // it, the offset runs from -1 to 0 and the frame slides in from the right. Example: at
        // 0.25 the offset is 0.5, so the right half is black.
        TRANSITIONS.put(SLIDE, transition("  vec2 q = uv + vec2(uProgress < 0.5 ? 2.0 * uProgress : 2.0 * uProgress - 2.0, 0.0);\n"
                + "  gl_FragColor = q.x < 0.0 || q.x > 1.0 ? vec4(0.0, 0.0, 0.0, 1.0) : texture2D(sTexture, q);\n"));
        // Zooms in to 3x at the cut and back out to 1x.
        TRANSITIONS.put(ZOOM_IN, transition("  gl_FragColor = texture2D(sTexture, (uv - 0.5) / (1.0 + 2.0 * d) + 0.5);\n"));
        // Averages a 5 by 5 grid of samples spaced 0.01 * d apart, so the blur is widest at the
        // cut and gone at both ends.
        TRANSITIONS.put(BLUR, transition("  vec4 c = vec4(0.0);\n"
                + "  for (int i = -2; i <= 2; i++) {\n"
                + "    for (int j = -2; j <= 2; j++) {\n"
                + "      c += texture2D(sTexture, uv + vec2(float(i), float(j)) * 0.01 * d);\n"
                + "    }\n"
                + "  }\n"
                + "  gl_FragColor = c / 25.0;\n"));
        // One full turn over the period. Scaling uv by 1 + 2d shrinks the frame to a third of its
        // size at the cut, and samples outside 0..1 are drawn black.
        TRANSITIONS.put(SPIN, transition("  float a = 6.2832 * uProgress;\n"
                + "  vec2 q = mat2(cos(a), -sin(a), sin(a), cos(a)) * (uv - 0.5) * (1.0 + 2.0 * d) + 0.5;\n"
                + "  bool outside = any(lessThan(q, vec2(0.0))) || any(greaterThan(q, vec2(1.0)));\n"
                + "  gl_FragColor = outside ? vec4(0.0, 0.0, 0.0, 1.0) : texture2D(sTexture, q);\n"));
        // Blocks reach 0.05 of the frame (20 across) at the cut. Below 0.001 the raw uv is used
        // instead of dividing by a near-zero size.
        TRANSITIONS.put(PIXELATE, transition("  float s = 0.05 * d;\n"
                + "  gl_FragColor = texture2D(sTexture, s < 0.001 ? uv : (floor(uv / s) + 0.5) * s);\n"));
    }

    private static String transition(String body) {
        // d is a triangle over progress: 0 at 0 and at 1, 1 at 0.5. Example: progress 0.25 gives d
        // = 0.5.
        return "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform float uProgress;\n"
                + "void main() {\n"
                + "  vec2 uv = vTextureCoord;\n"
                + "  float d = 1.0 - abs(2.0 * uProgress - 1.0);\n"
                + body
                + "}\n";
    }

    private static String effect(String body) {
        return "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "uniform float uTime;\n"
                + "void main() {\n"
                + "  vec2 uv = vTextureCoord;\n"
                + body
                + "}\n";
    }

    public static GlFilter createGlFilter(String filterName, String configPath, Context context) {
        // switch on a String compares with equals, so a null name throws NullPointerException.
        // Matched names skip the map lookups below.
        switch (filterName) {
            case BRIGHTNESS:
                return new GlBrightnessFilter();
            case CONTRAST:
                return new GlContrastFilter();
            case WHITE_BALANCE:
                return new GlWhiteBalanceFilter();
            case SATURATION:
                return new GlSaturationFilter();
            case SHADOW:
                return new GlShadowFilter();
            case HIGHLIGHT:
                return new GlHighlightFilter();
            case HUE:
                return new GlHueFilter();
            case VIGNETTE:
                return new GlVignetteFilter();
            case SHARPEN:
                return new GlSharpenFilter();
            case HAZE:
                return new GlHazeFilter();
            case IMAGE:
                return new ImageTypeVideoFilter();
            default:
                break;
        }
        String effect = EFFECTS.get(filterName);
        if (effect != null) {
            return new EffectFilter(effect);
        }
        String transition = TRANSITIONS.get(filterName);
        if (transition != null) {
            return new TransitionFilter(transition);
        }
        // Every name that reaches this line is treated as a look. A missing or unreadable asset
        // falls back to the plain copy filter.
        String look = readAsset(context, configPath);
        return look == null ? new GlFilter() : new GlFilter(GlFilter.DEFAULT_VERTEX_SHADER, look);
    }

    /** The text of an asset; null if there is none (the frame is then drawn as it is). */
    private static String readAsset(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each pass appends only the n
            // bytes just read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The shader source is decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w("FilterType", "no filter config " + path, e);
            return null;
        }
    }

    /** An effect: its time runs from its filter's startOffset, where the hold began. */
    private static class EffectFilter extends GlFilter {
        EffectFilter(String fragmentShader) {
            super(DEFAULT_VERTEX_SHADER, fragmentShader);
        }

        @Override
        protected void onDraw(long positionMs) {
            // Example: startOffset 2000 and position 2350 give uTime 0.35. Before startOffset the
            // value is negative.
            GLES20.glUniform1f(getHandle("uTime"), (positionMs - startOffset) / 1000f);
        }
    }

    /** A transition: its progress runs from 0 to 1 over its own range, startTime to endTime. */
    private static class TransitionFilter extends GlFilter {
        TransitionFilter(String fragmentShader) {
            super(DEFAULT_VERTEX_SHADER, fragmentShader);
        }

        @Override
        protected void onDraw(long positionMs) {
            // Math.max(1, ...) avoids dividing by zero for an empty range. Example: range
            // 4000..5000 at 4500 gives 0.5, the cut.
            float progress = (positionMs - startTime) / (float) Math.max(1, endTime - startTime);
            // Clamped, so outside its range a transition holds at 0 or 1.
            GLES20.glUniform1f(getHandle("uProgress"), Math.max(0f, Math.min(1f, progress)));
        }
    }
}
