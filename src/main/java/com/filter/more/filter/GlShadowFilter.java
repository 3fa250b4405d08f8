/*
 * Adds uProgress/150 per channel, weighted by 1 - smoothstep(0.0, 0.5, l), so only where l is
 * under 0.5. At -50 and l of 0, each channel loses 1/3.
 */
package com.filter.more.filter;

/** Shadows, -50 to 50: lifts or deepens the dark parts only. */
public class GlShadowFilter extends GlDynamicValueFilter {

    public GlShadowFilter() {
        super(FilterType.SHADOW, shader(
                "  c += uProgress / 150.0 * (1.0 - smoothstep(0.0, 0.5, l));\n"));
    }

    public void setShadow(float value) {
        setAdjustProgress(value);
    }
}
