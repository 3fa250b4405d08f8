/*
 * Adds uProgress/150 to every channel, weighted by smoothstep(0.5, 1.0, l), so nothing changes
 * where l is 0.5 or less. At 50 and l of 1, each channel rises by 1/3.
 */
package com.filter.more.filter;

/** Highlights, -50 to 50: brightens or dims the light parts only. */
public class GlHighlightFilter extends GlDynamicValueFilter {

    public GlHighlightFilter() {
        super(FilterType.HIGHLIGHT, shader(
                "  c += uProgress / 150.0 * smoothstep(0.5, 1.0, l);\n"));
    }

    public void setHighlight(float value) {
        setAdjustProgress(value);
    }
}
