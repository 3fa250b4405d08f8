/*
 * Adds w = uProgress/500 to red, 0.3w to green and -w to blue. At 50 that is +0.1 red, +0.03 green
 * and -0.1 blue.
 */
package com.filter.more.filter;

/** Warmth, -50 to 50: shifts the colours towards orange or towards blue. */
public class GlWhiteBalanceFilter extends GlDynamicValueFilter {

    public GlWhiteBalanceFilter() {
        super(FilterType.WHITE_BALANCE, shader(
                "  float w = uProgress / 500.0;\n"
                        + "  c += vec3(w, w * 0.3, -w);\n"));
    }

    public void setWhiteBalance(float value) {
        setAdjustProgress(value);
    }
}
