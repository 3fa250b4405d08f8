/*
 * Haze: the shader scales the colour by 1 - 0.35f and adds 0.25f, with f = uProgress/100. At 100,
 * black becomes 0.25 and white becomes 0.9.
 */
package com.filter.more.filter;

/** Fade, 0 to 100: lifts the blacks and softens the colours as through haze. */
public class GlHazeFilter extends GlDynamicValueFilter {

    public GlHazeFilter() {
        super(FilterType.HAZE, shader(
                "  float f = uProgress / 100.0;\n"
                        + "  c = c * (1.0 - 0.35 * f) + 0.25 * f;\n"));
    }

    public void setHaze(float value) {
        setAdjustProgress(value);
    }
}
