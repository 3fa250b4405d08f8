/*
 * Sums the four pixels one uStep away horizontally and vertically into n, then adds (4c - n)/4,
 * which is c minus the neighbours' mean, times uProgress/50. So 100 adds twice that difference and
 * 0 adds nothing.
 */
package com.filter.more.filter;

/** Sharpen, 0 to 100: adds the difference to the four neighbours, up to twice. */
public class GlSharpenFilter extends GlDynamicValueFilter {

    public GlSharpenFilter() {
        super(FilterType.SHARPEN, shader(
                "  vec3 n = texture2D(sTexture, uv + vec2(uStep.x, 0.0)).rgb + texture2D(sTexture, uv - vec2(uStep.x, 0.0)).rgb\n"
                        + "      + texture2D(sTexture, uv + vec2(0.0, uStep.y)).rgb + texture2D(sTexture, uv - vec2(0.0, uStep.y)).rgb;\n"
                        + "  c += uProgress / 50.0 * (4.0 * c - n) / 4.0;\n"));
    }

    public void setSharpness(float value) {
        setAdjustProgress(value);
    }
}
