/*
 * Tests of the editor's music panel over a four-second clip and a five-second tone in a Music
 * folder, both made once for the class. openMusicPanel registers the music folder, opens the
 * editor and taps the music tool on the bar. addTrackAt moves the playhead, runs the real audio
 * picker, passes its result intent to AudioManagerFragment the way the system would, and returns
 * the newest entry of the activity's shared audio list. The tests check a track's times, the
 * timeline bubbles, the video's volume bar and mute, the refusal of a file with no sound, and
 * stepping through overlapping bubbles.
 */
package com.video.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.video.editor.adapter.AudioProgressRvAdapter;
import com.video.editor.audio.AudioInfo;
import com.video.editor.auidopicker.AudioPickerActivity;
import com.video.editor.util.DisplayUtil;
import com.video.editor.view.AudioHandleView;
import com.video.editor.fragment.AudioManagerFragment;
import com.video.editor.view.AudioManagerProgressView;
import com.video.editor.view.CustomPlayerControlView;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import host.MediaStoreProvider;
import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPanelTest {
    /**
     * A class rule, so the files made once in makeMedia stay in place for every test; the static
     * fields hold them.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File song;

    @Rule
    public final Editor editor = new Editor();

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 160, 120, 4, false);
        // The 5 gives the tone its 5000 ms duration, one second longer than the clip.
        song = MediaFiles.tone(MEDIA.newFolder("Music"), "song.wav", 5);
    }

    /** The editor over the clips, with the device's music in the folder, its music panel opened from the bar. */
    static VideoEditActivity openMusicPanel(Editor editor, File musicFolder, File... clips) {
        // Registered before the editor opens, so the picker it launches lists the folder's song.
        MediaStoreProvider.register(musicFolder);
        editor.open(clips);
        editor.tapBar(R.string.music_tool);
        Editor.idle(300);
        return editor.activity;
    }

    /** Picks the first track in the music picker and hands its result to the panel, as Android does. */
    static AudioInfo addTrackAt(Editor editor, long playheadMs) {
        ((CustomPlayerControlView) editor.activity.findViewById(R.id.player_control_view)).seekToTotalPosition(playheadMs);
        // setupActivity takes the picker through resume, and the idle lets its list fill before
        // the first row is tapped.
        AudioPickerActivity picker = Robolectric.setupActivity(AudioPickerActivity.class);
        Editor.idle(100);
        ((RecyclerView) picker.findViewById(R.id.rv_audio_list)).getChildAt(0).performClick();
        // A tap on a row must finish the picker with RESULT_OK; its result intent is then handed
        // on unchanged.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        editor.fragment(AudioManagerFragment.class).onActivityResult(2001, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Editor.idle(100);
        // Each track is appended, so the last entry is the one just added.
        ArrayList<AudioInfo> tracks = VideoEditActivity.Companion.getAudioInfos();
        return tracks.get(tracks.size() - 1);
    }

    /** A finger put down on the bar at the fraction of its track, and lifted. */
    static void touch(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings: width 300 with 16 px padding on
        // each side gives a 268 px track, so 0.4 lands at 16 + 107.2 = 123.2.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The same x at start and end puts the finger down and lifts it at one point.
        Editor.drag(bar, bar.getHeight() / 2f, x, x);
    }

    @Test
    public void aPickedTrackLandsAtThePlayheadWithItsRealLengthCutAtTheVideosEnd() {
        VideoEditActivity activity = openMusicPanel(editor, song.getParentFile(), video);
        // the add button is behind the integrity check, which refuses here: no picker opens
        activity.findViewById(R.id.music_add_layout1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        AudioInfo track = addTrackAt(editor, 1000);
        assertEquals(song.getPath(), track.getPath());
        assertEquals("song", track.getTitle());
        assertEquals(1000, track.getStartTime());
        assertEquals(5000, track.getDuration());
        // The 5000 ms tone placed at 1000 ms would run to 6000, but it is cut at the clip's 4000
        // ms end. The file range stays 0 to 5000.
        assertEquals(4000, track.getEndTime());
        assertEquals(0, track.getStartTimeInURL());
        assertEquals(5000, track.getEndTimeInURL());
        AudioManagerProgressView timeline = activity.findViewById(R.id.rv_audio_container);
        assertEquals(1, timeline.bubbleHandleList.size());
        assertSame(track, timeline.bubbleHandleList.get(0).getAudioInfo());

        // Confirm copies the tracks into the trimmed list and returns to the edit layout.
        activity.findViewById(R.id.tv_music_confirm).performClick();
        assertEquals(Collections.singletonList(track), VideoEditActivity.Companion.getTrimmedAudioInfos());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void theVolumeBarSetsTheVideosOwnSound() {
        VideoEditActivity activity = openMusicPanel(editor, song.getParentFile(), video);
        SeekBar volume = activity.findViewById(R.id.video_volume_seekbar);
        assertEquals(100, volume.getProgress());
        touch(volume, 0.4f);
        // 0.4 of the bar should land near 40; the window 31 to 49 allows for how the touch rounds
        // to a step.
        assertTrue(volume.getProgress() > 30 && volume.getProgress() < 50);
        // The player's volume is progress over 100, so progress 40 gives 0.40.
        assertEquals(volume.getProgress() / 100f, activity.getPlayer().getVolume(), 0.001f);

        activity.findViewById(R.id.video_volume_icon).performClick();
        assertEquals(0f, activity.getPlayer().getVolume(), 0f);
        // the strip built afresh with no border: a row not yet given its frame shows none
        AudioManagerProgressView strip = activity.findViewById(R.id.rv_audio_container);
        AudioProgressRvAdapter thumbs = (AudioProgressRvAdapter) strip.getAdapter();
        thumbs.setShowBorder(false);
        thumbs.clearInfos();
        thumbs.notifyDataSetChanged();
        Editor.idle(100);
        assertNull(((ImageView) strip.getChildAt(0).findViewById(R.id.thumb)).getDrawable());
    }

    @Test
    public void aPickedFileWithNoSoundIsRefusedWithAMessage() throws Exception {
        openMusicPanel(editor, song.getParentFile(), video);
        // newFile makes an empty file, so it has no sound to read.
        File notes = MEDIA.newFile("notes.mp3");
        // The extra holds the path followed by a name, the same shape the picker's result takes.
        Intent picked = new Intent().putStringArrayListExtra("audio_data_list", new ArrayList<>(Arrays.asList(notes.getPath(), "notes")));
        editor.fragment(AudioManagerFragment.class).onActivityResult(2001, Activity.RESULT_OK, picked);
        assertEquals("Url is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(VideoEditActivity.Companion.getAudioInfos().isEmpty());
    }

    @Test
    public void tapsOnOverlappingTracksStepThroughThemAndTracksPastANewEndAllGo() {
        VideoEditActivity activity = openMusicPanel(editor, song.getParentFile(), video);
        AudioInfo first = addTrackAt(editor, 1000);
        AudioInfo second = addTrackAt(editor, 1000);
        addTrackAt(editor, 1000);
        AudioManagerProgressView timeline = activity.findViewById(R.id.rv_audio_container);
        for (AudioHandleView bubble : timeline.bubbleHandleList) {
            // Each bubble's GradientDrawable background must be filled with the bubble's own back
            // colour.
            assertEquals(bubble.getBackColor(), ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor());
        }
        // the third is on top; each tap on the three hands the next one down the top
        for (AudioInfo next : new AudioInfo[]{second, first}) {
            Editor.idle();
            // 10 dp inside the third bubble's left edge and 45 dp down, where the bubbles overlap.
            float x = timeline.bubbleHandleList.get(2).getLeft() + DisplayUtil.dipToPx(10);
            Editor.drag(timeline, DisplayUtil.dipToPx(45), x, x);
            // The top bubble keeps index 2; each tap changes the track it holds, from third to
            // second to first.
            AudioHandleView top = timeline.bubbleHandleList.get(2);
            assertTrue(top.isInControl());
            assertSame(next, top.getAudioInfo());
        }

        // the video now ends before the tracks start
        timeline.setRangeWidth(DisplayUtil.dipToPx(10));
        timeline.removeOutOfRangeBubbles();
        assertTrue(timeline.bubbleHandleList.isEmpty());
        assertTrue(VideoEditActivity.Companion.getAudioInfos().isEmpty());
    }
}
