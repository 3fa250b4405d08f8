package com.filter.mp4compose;

/**
 * Placement settings for FillMode.CUSTOM beyond the TestFilter rects; the composer sets none.
 */
public class FillModeCustomItem {
}
