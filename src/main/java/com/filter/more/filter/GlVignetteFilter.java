/*
 * Multiplies c by 1 - uProgress/100 * smoothstep(0.3, 0.75, d), where d is the distance from the
 * centre. At 100, a corner about 0.71 away keeps only about 2.5% of its colour.
 */
package com.filter.more.filter;

/** Vignette, 0 to 100: darkens the edges and corners. */
public class GlVignetteFilter extends GlDynamicValueFilter {

    public GlVignetteFilter() {
        super(FilterType.VIGNETTE, shader(
                "  float d = distance(uv, vec2(0.5));\n"
                        + "  c *= 1.0 - uProgress / 100.0 * smoothstep(0.3, 0.75, d);\n"));
    }

    public void setVignette(float value) {
        setAdjustProgress(value);
    }
}
