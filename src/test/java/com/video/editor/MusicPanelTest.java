package com.video.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.video.editor.audio.AudioInfo;
import com.video.editor.auidopicker.AudioPickerActivity;
import com.video.editor.fragment.AudioManagerFragment;
import com.video.editor.view.AudioManagerProgressView;
import com.video.editor.view.CustomPlayerControlView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import host.MediaStoreProvider;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPanelTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File song;

    private static ActivityController<VideoEditActivity> controller;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 160, 120, 4, false);
        song = MediaFiles.tone(MEDIA.newFolder("Music"), "song.wav", 5);
    }

    @After
    public void close() {
        closeEditor();
    }

    static void closeEditor() {
        controller.pause().stop().destroy();
    }

    static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The editor over the video, with the device's music in the folder, its music panel opened from the bar. */
    static VideoEditActivity openMusicPanel(File video, File musicFolder) {
        MediaStoreProvider.register(musicFolder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putStringArrayListExtra("media_paths", new ArrayList<>(Collections.singletonList(video.getPath())));
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        VideoEditActivity activity = controller.get();
        ViewGroup bar = activity.findViewById(R.id.ll_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals("Music")) {
                bar.getChildAt(i).performClick();
            }
        }
        settle(300);
        return activity;
    }

    static AudioManagerFragment musicPanel(VideoEditActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioManagerFragment) {
                return (AudioManagerFragment) fragment;
            }
        }
        throw new AssertionError("no music panel");
    }

    /** Picks the first track in the music picker and hands its result to the panel, as Android does. */
    static AudioInfo addTrackAt(VideoEditActivity activity, long playheadMs) {
        ((CustomPlayerControlView) activity.findViewById(R.id.player_control_view)).seekToTotalPosition(playheadMs);
        AudioPickerActivity picker = Robolectric.setupActivity(AudioPickerActivity.class);
        settle(100);
        ((RecyclerView) picker.findViewById(R.id.rv_audio_list)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        musicPanel(activity).onActivityResult(2001, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle(100);
        ArrayList<AudioInfo> tracks = VideoEditActivity.Companion.getAudioInfos();
        return tracks.get(tracks.size() - 1);
    }

    /** A finger put down on the bar at the fraction of its track, and lifted. */
    static void touch(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void aPickedTrackLandsAtThePlayheadWithItsRealLengthCutAtTheVideosEnd() {
        VideoEditActivity activity = openMusicPanel(video, song.getParentFile());
        // the add button is behind the integrity check, which refuses here: no picker opens
        activity.findViewById(R.id.music_add_layout1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        AudioInfo track = addTrackAt(activity, 1000);
        assertEquals(song.getPath(), track.getPath());
        assertEquals("song", track.getTitle());
        assertEquals(1000, track.getStartTime());
        assertEquals(5000, track.getDuration());
        assertEquals(4000, track.getEndTime());
        assertEquals(0, track.getStartTimeInURL());
        assertEquals(5000, track.getEndTimeInURL());
        AudioManagerProgressView timeline = activity.findViewById(R.id.rv_audio_container);
        assertEquals(1, timeline.bubbleHandleList.size());
        assertSame(track, timeline.bubbleHandleList.get(0).getAudioInfo());

        activity.findViewById(R.id.tv_music_confirm).performClick();
        assertEquals(Collections.singletonList(track), VideoEditActivity.Companion.getTrimmedAudioInfos());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void theVolumeBarSetsTheVideosOwnSound() {
        VideoEditActivity activity = openMusicPanel(video, song.getParentFile());
        SeekBar volume = activity.findViewById(R.id.video_volume_seekbar);
        assertEquals(100, volume.getProgress());
        touch(volume, 0.4f);
        assertTrue(volume.getProgress() > 30 && volume.getProgress() < 50);
        assertEquals(volume.getProgress() / 100f, activity.getPlayer().getVolume(), 0.001f);
    }
}
