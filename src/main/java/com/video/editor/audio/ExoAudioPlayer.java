/*
 * Wraps one ExoPlayer for a single file. prepare loads the whole file and reads its length, and
 * clip swaps in the same uri with start and end bounds. Start, pause, seek and volume act directly
 * on the player. prepare must run before clip, because clip reuses the uri that prepare stored.
 */
package com.video.editor.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import java.io.File;
import java.io.IOException;

/**
 * Plays one audio file, or the part of it a track is trimmed to, with ExoPlayer. Positions are ms
 * from the start of the part played; the file's length is read from its metadata when prepared.
 */
public class ExoAudioPlayer {
    private final ExoPlayer player;
    private Uri uri;
    private long duration;

    public ExoAudioPlayer(Context context) {
        player = new ExoPlayer.Builder(context).build();
    }

    public void prepare(Context context, String path) {
        uri = Uri.fromFile(new File(path));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file whose metadata has no duration gets length 0; a value that is not a number
            // throws NumberFormatException out of prepare.
            duration = value != null ? Long.parseLong(value) : 0;
        } finally {
            // The retriever is released even when reading fails. Its IOException is dropped, so
            // the read's own exception is not hidden and preparing goes on.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
    }

    /** Plays only startMs..endMs of the file from now on. */
    public void clip(long startMs, long endMs) {
        player.setMediaItem(new MediaItem.Builder().setUri(uri)
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs).setEndPositionMs(endMs).build())
                .build());
        // The new item is prepared from its default position, so a caller that wants another place
        // seeks after clipping.
        player.prepare();
    }

    /** Whether it is set to play (it may still be loading). */
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** The file's length (ms). */
    public long getDuration() {
        return duration;
    }

    /** 0 (silent) to 1 (as recorded). */
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public void release() {
        player.release();
    }
}
