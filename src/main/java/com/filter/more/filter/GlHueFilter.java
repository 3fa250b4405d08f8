/*
 * Builds a hue filter whose shader rotates each pixel's chroma by the angle in uProgress, in
 * degrees.
 */
package com.filter.more.filter;

/** Hue, -180 to 180 degrees: turns the colours round the grey axis (in YIQ). */
public class GlHueFilter extends GlDynamicValueFilter {

    public GlHueFilter() {
        super(FilterType.HUE, shader(
                "  float a = radians(uProgress);\n"
                        + "  vec3 yiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312) * c;\n"
                        + "  yiq.yz = mat2(cos(a), sin(a), -sin(a), cos(a)) * yiq.yz;\n"
                        + "  c = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703) * yiq;\n"));
    }

    public void setHue(float value) {
        setAdjustProgress(value);
    }
}
