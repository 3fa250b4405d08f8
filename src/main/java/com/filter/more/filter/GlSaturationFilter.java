/*
 * Mixes from vec3(l) to c by 1 + uProgress/50. At -50 the factor is 0, giving plain l grey. At 50
 * it is 2, pushing past c.
 */
package com.filter.more.filter;

/** Saturation, -50 to 50: from grey to twice the colour. */
public class GlSaturationFilter extends GlDynamicValueFilter {

    public GlSaturationFilter() {
        super(FilterType.SATURATION, shader(
                "  c = mix(vec3(l), c, 1.0 + uProgress / 50.0);\n"));
    }

    public void setSaturation(float value) {
        setAdjustProgress(value);
    }
}
