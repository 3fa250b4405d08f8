package com.video.editor;

/**
 * The clip range bar of the sticker picker. The app only implements its Callback (StickerFragment);
 * no screen shows the bar, so nothing calls it.
 */
public class StickerClipContainer {

    public interface Callback {
        void onClipRangeChanged(int index, long start, long end, boolean isDragging);

        void onClipPositionChanged(long position, boolean isDragging);
    }
}
