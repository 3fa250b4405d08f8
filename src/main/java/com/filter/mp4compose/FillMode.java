/*
 * A single-constant enum; there is no other placement to choose.
 */
package com.filter.mp4compose;

/**
 * How the frame is placed in the output. CUSTOM: by the video and background rects of the
 * decoder surface's TestFilter.
 */
public enum FillMode {
    CUSTOM
}
