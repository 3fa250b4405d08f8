package com.filter.mp4compose;

/**
 * Placement settings for FillMode.CUSTOM beyond the TestFliter rects; the composer sets none.
 */
public class FillModeCustomItem {
}
