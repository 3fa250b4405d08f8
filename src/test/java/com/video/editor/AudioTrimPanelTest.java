/*
 * Drives the trim panel through real clicks and drags on its range bar, volume seek bar and
 * buttons. openTrimPanel reuses MusicPanelTest to open the editor over the video and add the tone
 * at 1 s, then taps Edit, so every test starts on that panel with track set. The tests check what
 * confirm writes back into the AudioInfo, the half-second minimum, the volume wiring, and that
 * tearing the activity down removes the fragment's queued progress updater and releases the
 * track's player.
 */
package com.video.editor;

import android.os.Looper;
import android.os.Message;
import android.widget.SeekBar;

import com.video.editor.audio.AudioInfo;
import com.video.editor.fragment.AudioManagerFragment;
import com.video.editor.fragment.AudioTrimFragment;
import com.video.editor.view.AudioTrimRangeBar;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trim panel (AudioTrimFragment) on a 5 s track added at 1 s of a 4 s video. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrimPanelTest {
    /**
     * A class rule, so the media is made once in makeMedia and shared by every test, while the
     * Editor rule is new for each test.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File song;

    @Rule
    public final Editor editor = new Editor();
    private VideoEditActivity activity;
    private AudioInfo track;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 160, 120, 4, false);
        // The tone sits alone in a Music folder because openTrimPanel hands that folder to
        // openMusicPanel as the device's music.
        song = MediaFiles.tone(MEDIA.newFolder("Music"), "song.wav", 5);
    }

    /** The music panel's Edit on the track just added. */
    private AudioTrimRangeBar openTrimPanel() {
        activity = MusicPanelTest.openMusicPanel(editor, song.getParentFile(), video);
        // The track is placed at 1000 ms on the video's timeline; the trim test's expected start
        // and end times build on this.
        track = MusicPanelTest.addTrackAt(editor, 1000);
        activity.findViewById(R.id.music_edit_layout).performClick();
        // Gives the main thread 100 ms so the trim panel can come up before its range bar is
        // looked up.
        Editor.idle(100);
        return activity.findViewById(R.id.audio_trim_rangebar);
    }

    /** A finger moving a handle from one time of the file to another. */
    private static void drag(AudioTrimRangeBar bar, long fromMs, long toMs) {
        // 5000 is the tone's length in ms; fromMs and toMs are times within that file, not on the
        // video's timeline.
        Editor.dragRange(bar, 5000, fromMs, toMs);
        Editor.idle(50);
    }

    /** The trim panel's progress updates waiting on the main thread. */
    private static int pendingUpdates(AudioTrimFragment trim) {
        // The updater is compared by identity with each queued message's callback, so only this
        // fragment's own progress updates are counted.
        Object update = ReflectionHelpers.getField(trim, "progressUpdater");
        int count = 0;
        // Reads the main looper's private queue as a linked list, from its head field mMessages
        // through each message's next field.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            count += m.getCallback() == update ? 1 : 0;
        }
        return count;
    }

    @Test
    public void trimmingTo1And3SecondsPlaysThatPartFromTheTracksPlace() {
        AudioTrimRangeBar bar = openTrimPanel();
        drag(bar, 0, 1000);
        drag(bar, 5000, 3000);
        // After two drags exactly one update is queued, so a new move must not stack a second
        // updater on a pending one.
        assertEquals(1, pendingUpdates(editor.fragment(AudioTrimFragment.class)));
        activity.findViewById(R.id.iv_trim_confirm).performClick();
        // Worked numbers: the kept part runs 1000 to 3000 ms of the file, a 2000 ms clip, and
        // starting at the track's 1000 ms place it ends at 1000 + 2000 = 3000 on the timeline.
        assertEquals(1000, track.getStartTimeInURL());
        assertEquals(3000, track.getEndTimeInURL());
        assertEquals(2000, track.getClipDuration());
        assertEquals(1000, track.getStartTime());
        assertEquals(3000, track.getEndTime());
        assertTrue(editor.fragment(AudioManagerFragment.class).isVisible());
    }

    @Test
    public void lessThanHalfASecondIsRefused() {
        AudioTrimRangeBar bar = openTrimPanel();
        drag(bar, 0, 1000);
        // From 1000 to 1200 leaves 200 ms, under the 500 ms minimum, so confirm only shows the
        // toast and the music panel is not brought back.
        drag(bar, 5000, 1200);
        activity.findViewById(R.id.iv_trim_confirm).performClick();
        assertEquals("Leave at least 0.5s on both sides", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.fragment(AudioManagerFragment.class).isVisible());
    }

    @Test
    public void theVolumeBarSetsTheTracksVolume() {
        openTrimPanel();
        SeekBar volume = activity.findViewById(R.id.audio_volume_seekbar);
        assertEquals(100, volume.getProgress());
        // Touches at 40% of the bar's width; the bar's padding moves the progress off exactly 40,
        // hence the range check below.
        MusicPanelTest.touch(volume, 0.4f);
        assertTrue(volume.getProgress() > 30 && volume.getProgress() < 50);
        // The track's volume is the seek bar's progress over 100.
        assertEquals(volume.getProgress() / 100f, track.getVolume(), 0.001f);

        activity.findViewById(R.id.music_volume_icon).performClick();
        assertEquals(0f, track.getVolume(), 0f);
    }

    @Test
    public void leavingTheEditorWhileTrimmingStopsTheUpdatesAndReleasesTheTracksPlayer() {
        openTrimPanel();
        AudioTrimFragment trim = editor.fragment(AudioTrimFragment.class);
        ActivityController<?> controller = ReflectionHelpers.getField(editor, "controller");
        // Runs the activity through pause, stop and destroy by hand; the rule's controller is
        // cleared afterwards so the rule holds no controller for the already destroyed activity.
        controller.pause().stop().destroy();
        ReflectionHelpers.setField(editor, "controller", null);
        assertEquals(0, pendingUpdates(trim));
        // Reaches through the track's player wrapper to its private player field and that player's
        // playerReleased flag.
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(track.getPlayer(), "player"), "playerReleased"));
    }
}
