/*
 * setBrightness stores the slider value, and the shader adds value/200 to each channel. Example:
 * 20 adds 0.1.
 */
package com.filter.more.filter;

/** Brightness, -50 to 50: adds up to a quarter of white or black. */
public class GlBrightnessFilter extends GlDynamicValueFilter {

    public GlBrightnessFilter() {
        super(FilterType.BRIGHTNESS, shader(
                "  c += uProgress / 200.0;\n"));
    }

    public void setBrightness(float value) {
        setAdjustProgress(value);
    }
}
