/*
 * release() does nothing, so it may be called any number of times.
 */
package com.video.editor.util;

/**
 * The export screen releases the MP4 parsing when it closes. The export here reads its files
 * through MediaExtractor, which each part releases itself, so nothing is held between exports.
 */
public class Mp4ParseUtil {

    public static void release() {
    }
}
