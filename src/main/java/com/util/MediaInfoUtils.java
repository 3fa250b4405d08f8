/*
 * Reads a media file's duration through the platform's metadata retriever.
 */
package com.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;

/** Facts about a media file. */
public class MediaInfoUtils {

    /** The file's length in ms; 0 if it can't be read. */
    public static long getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Release runs on every path, and its own failure is ignored so the result stands.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
