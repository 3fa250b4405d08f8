/*
 * Scales each channel's distance from 0.5 by 1 + value/100. Example: at 50 a channel of 0.7
 * becomes 0.8; at -50 it becomes 0.6.
 */
package com.filter.more.filter;

/** Contrast, -50 to 50: spreads the colours from mid grey, half to one and a half. */
public class GlContrastFilter extends GlDynamicValueFilter {

    public GlContrastFilter() {
        super(FilterType.CONTRAST, shader(
                "  c = (c - 0.5) * (1.0 + uProgress / 100.0) + 0.5;\n"));
    }

    public void setContrast(float value) {
        setAdjustProgress(value);
    }
}
