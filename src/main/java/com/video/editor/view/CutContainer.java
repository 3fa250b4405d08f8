/*
 * Only wraps a listener interface whose three methods all have empty default bodies, so an
 * implementer overrides any subset. The outer class has no members of its own.
 */
package com.video.editor.view;

/**
 * The cut strip's callback: where the cut is, and the segments on either side of it (ms). The clip
 * panels implement it beside the range bars' listeners; each takes only the calls it needs.
 */
public class CutContainer {

    public interface Callback {
        default void onCutPositionChange(long cutMillSec, boolean fromUser) {
        }

        default void onSegmentChange(int index, long startMillSec, long endMillSec, boolean fromUser) {
        }

        default void onSegmentChangeEnd(int index, long startMillSec, long endMillSec, boolean fromUser) {
        }
    }
}
