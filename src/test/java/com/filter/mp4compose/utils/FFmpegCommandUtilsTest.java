/*
 * Builds each FFmpegCommandUtils command against media that MediaFiles generates in a temporary
 * folder, and runs it through FFmpegUtils.execute, expecting return code 0. It then checks the
 * output with MediaMetadataRetriever: track presence for the merge, and duration in ms within a
 * tolerance for trim, remix, concat, volume and mute.
 */
package com.filter.mp4compose.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.bean.AudioInfoBean;
import com.example.ffmpeg2.FFmpegUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import testutil.MediaFiles;

/** Each command runs through the app's ffmpeg module (its stand-in) on real files. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegCommandUtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private int run(String[] command) {
        // A return code of 0 is taken as success by every test.
        return FFmpegUtils.getInstance(context).execute(command);
    }

    private File out(String name) {
        return new File(dir.getRoot(), name);
    }

    private static String metadata(File file, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());
        // Returns the metadata string, or null when the file lacks that key; durationMs parses it
        // as a long.
        return retriever.extractMetadata(key);
    }

    private static long durationMs(File file) {
        return Long.parseLong(metadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    @Test
    public void replaceCommandPutsTheAudioUnderTheVideo() {
        File video = MediaFiles.video(dir.getRoot(), "silent.mp4", 160, 90, 2, false);
        File audio = MediaFiles.tone(dir.getRoot(), "music.aac", 2);
        File merged = out("merged.mp4");
        assertEquals(0, run(FFmpegCommandUtils.replaceCommand(video.getPath(), audio.getPath(), merged.getPath())));
        assertEquals("yes", metadata(merged, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        assertEquals("yes", metadata(merged, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
    }

    @Test
    public void trimTakesTheLengthAfterTheStart() {
        File audio = MediaFiles.tone(dir.getRoot(), "long.aac", 5);
        File trimmed = out("trimmed.aac");
        // Start "1" and "2" on a 5 s tone must yield 2000 ms within 100, so the last argument is a
        // length, not an end time.
        assertEquals(0, run(FFmpegCommandUtils.buildAacAudioTrimCommand(audio.getPath(), trimmed.getPath(), "1", "2")));
        assertEquals(2000, durationMs(trimmed), 100);
    }

    @Test
    public void remixKeepsTheLengthOfTheVideoSound() {
        File video = MediaFiles.video(dir.getRoot(), "clip.mp4", 160, 90, 3, true);
        // A 5 s track starting at 500 ms and a 1 s track starting at 1000 ms are mixed with the 3
        // s clip's sound. The result must stay 3000 ms even though the first track would run to
        // 5500.
        AudioInfoBean first = track(MediaFiles.tone(dir.getRoot(), "a.aac", 5), 500);
        AudioInfoBean second = track(MediaFiles.tone(dir.getRoot(), "b.aac", 1), 1000);
        File mixed = out("mixed.aac");
        assertEquals(0, run(FFmpegCommandUtils.buildRemixCommand(video.getPath(), Arrays.asList(first, second), mixed.getPath())));
        assertEquals(3000, durationMs(mixed), 100);
        File single = out("single.aac");
        // A single track must give the same 3000 ms.
        assertEquals(0, run(FFmpegCommandUtils.buildRemixCommand(video.getPath(), Collections.singletonList(first), single.getPath())));
        assertEquals(3000, durationMs(single), 100);
    }

    @Test
    public void concatJoinsTheFilesInOrder() {
        File a = MediaFiles.tone(dir.getRoot(), "a.aac", 1);
        File b = MediaFiles.tone(dir.getRoot(), "b.aac", 2);
        File joined = out("joined.aac");
        assertEquals(0, run(FFmpegCommandUtils.buildConcatCommand(Arrays.asList(a.getPath(), b.getPath()), joined.getPath())));
        // 1 s plus 2 s, checked with a 150 ms tolerance rather than the 100 ms used elsewhere.
        assertEquals(3000, durationMs(joined), 150);
    }

    @Test
    public void volumeAndMuteKeepTheLength() {
        File audio = MediaFiles.tone(dir.getRoot(), "tone.aac", 2);
        File quieter = out("quieter.aac");
        File muted = out("muted.aac");
        // Both commands must leave the 2000 ms length unchanged.
        assertEquals(0, run(FFmpegCommandUtils.buildVolumeCommand(audio.getPath(), 0.5, quieter.getPath())));
        assertEquals(0, run(FFmpegCommandUtils.buildMuteCommand(audio.getPath(), muted.getPath())));
        assertEquals(2000, durationMs(quieter), 100);
        assertEquals(2000, durationMs(muted), 100);
    }

    private static AudioInfoBean track(File file, int startMs) {
        AudioInfoBean bean = new AudioInfoBean();
        bean.setPath(file.getPath());
        bean.setStartTime(startMs);
        // Every track gets the same volume; only the path and start time vary between tracks.
        bean.setVolume(0.5f);
        return bean;
    }
}
