package com.video.editor.util;

/**
 * Told by KeyboardHeightProvider when the soft keyboard's height changes.
 */
public interface KeyboardHeightObserver {

    /** height: the keyboard's height in pixels, 0 when it is hidden; orientation: the screen's (Configuration). */
    void onKeyboardHeightChanged(int height, int orientation);
}
