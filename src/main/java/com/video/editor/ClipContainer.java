/*
 * Declares a callback interface in which every method has an empty default body, so an implementer
 * overrides only the events it handles: playhead moves, thumb drags and scrolls, and a range
 * reaching its width limit.
 */
package com.video.editor;

/**
 * The clip-range strip's callback (the strip's scrolling helpers are in ClipContainer.kt). The
 * clip panels implement it beside the range bars' listeners; each takes only the calls it needs.
 */
public class ClipContainer {

    public interface Callback {
        /** The playhead was moved to timeStamp (ms); seekPlayer: playback goes on from there. */
        default void onPositionChanged(long timeStamp, boolean seekPlayer) {
        }

        /**
         * The in-progress counterpart of onPositionChanged, with the same arguments, sent while
         * the move is still going on.
         */
        default void onPositionChanging(long timeStamp, boolean seekPlayer) {
        }

        default void onLeftThumbMoved(int leftDelta) {
        }

        default void onLeftThumbScrolled(int distanceX) {
        }

        default void onRightThumbMoved(int rightDelta) {
        }

        default void onRightThumbScrolled(int distanceX) {
        }

        /**
         * Gives the width limit together with both edge timestamps at the moment it was reached;
         * onMaxWidthReached mirrors it for the upper limit.
         */
        default void onMinWidthReached(int minWidth, long leftTimeStamp, long rightTimeStamp, boolean pin) {
        }

        default void onMaxWidthReached(int maxWidth, long leftTimeStamp, long rightTimeStamp, boolean pin) {
        }
    }
}
