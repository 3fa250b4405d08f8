/*
 * Package-private, so only composers in this package implement it; release is its single call.
 */
package com.filter.mp4compose.composer;

/** An audio composer of the export, released when the export ends or is cancelled. */
interface IAudioComposer {
    void release();
}
