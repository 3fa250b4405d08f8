/*
 * Drives the clip panels that the editor's bar opens: trimming a video, splitting it, and setting
 * an image clip's duration. open keeps the activity and returns the companion's static clip
 * vector, which later steps read as the activity updates it. openFromBar taps the bar entry and
 * returns whichever fragment is shown in the panel container. Editor.dragRange moves a range bar's
 * handle and confirm clicks the shared confirm button. assertPlayedFor then polls the player's
 * timeline, because the playlist takes an edit after the bean list does.
 */
package com.video.editor.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bean.VideoBean;
import com.google.android.exoplayer2.Timeline;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.RecyclerAdapter;
import com.video.editor.view.ThumbRangeBar;
import com.video.editor.view.bubbleseekbar.BubbleSeekBar;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The clip panels as the editor's bar opens them: trim, split, an image clip's duration. */
@RunWith(RobolectricTestRunner.class)
public class ClipPanelTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File image;

    @Rule
    public final Editor editor = new Editor();
    private VideoEditActivity activity;

    @BeforeClass
    public static void makeMedia() {
        // A 10 s video, so each range bar spans 0 to 10000 ms.
        video = MediaFiles.video(MEDIA.getRoot(), "ten.mp4", 320, 180, 10, false);
        image = MediaFiles.image(MEDIA.getRoot(), "photo.png", 64, 48);
    }

    private Vector<VideoBean> open(File... media) {
        activity = editor.open(media);
        return VideoEditActivity.Companion.getVideoBeans();
    }

    /** Taps the bar's entry of that label and lets the shown panel lay out; returns the panel. */
    private Fragment openFromBar(int label) {
        editor.tapBar(label);
        Editor.idle(100);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Several panels may sit in the container, and only the one not hidden is shown; null
            // when none is, which the out-of-range test relies on.
            if (fragment.getId() == R.id.panel_container && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    private void confirm(Fragment panel) {
        // All three panels here use the iv_trim_confirm id for their confirm button.
        panel.getView().findViewById(R.id.iv_trim_confirm).performClick();
        Editor.idle();
    }

    /** Waits for the player's playlist to take the change: the clip's window lasts durationMs. */
    private void assertPlayedFor(int clip, long durationMs) throws InterruptedException {
        Timeline.Window window = new Timeline.Window();
        BooleanSupplier played = () -> {
            Timeline timeline = activity.getPlayer().getCurrentTimeline();
            // The window count is checked first because getWindow with an index past the end
            // throws.
            return timeline.getWindowCount() > clip && timeline.getWindow(clip, window).getDurationMs() == durationMs;
        };
        Editor.waitFor(0, played);
        // The supplier is asked once more after waiting, so a timeout fails with the clip and
        // length in the message.
        assertTrue("clip " + clip + " does not play for " + durationMs + " ms", played.getAsBoolean());
    }

    @Test
    public void trimmingKeepsTheHandlesPartAndTheTimelineFollows() throws InterruptedException {
        Vector<VideoBean> clips = open(video, image);
        ClipFragment panel = (ClipFragment) openFromBar(R.string.clip_trim);
        ThumbRangeBar bar = panel.getView().findViewById(R.id.trim_rangebar);
        // On the 10000 ms bar the start handle moves from 0 to 2000 and the end handle from 10000
        // to 6000.
        Editor.dragRange(bar, 10000, 0, 2000);
        Editor.dragRange(bar, 10000, 10000, 6000);
        confirm(panel);

        // The kept part is 2000 to 6000 of the file, 4000 ms, so the image now starts at 4000 and
        // the total is 4000 + 3000 = 7000.
        assertEquals(2000, clips.get(0).getStartTimeInURL());
        assertEquals(6000, clips.get(0).getEndTimeInURL());
        assertEquals(4000, clips.get(0).getDuration());
        assertEquals(4000, clips.get(1).getStartTime());
        assertEquals(7000, VideoBean.totalDuration);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_layout).getVisibility());
        assertPlayedFor(0, 4000);
    }

    @Test
    public void splittingCutsTheClipInTwoAtTheMarker() throws InterruptedException {
        Vector<VideoBean> clips = open(video);
        ClipFragment panel = (ClipFragment) openFromBar(R.string.clip_split);
        // The split marker moves from 5000 to 3000 ms.
        Editor.dragRange(panel.getView().findViewById(R.id.split_rangebar), 10000, 5000, 3000);
        confirm(panel);

        assertEquals(2, clips.size());
        // The cut gives 3000 + 7000 = 10000 ms; the second piece starts at 3000 both in the file
        // and on the timeline.
        assertEquals(3000, clips.get(0).getDuration());
        assertEquals(7000, clips.get(1).getDuration());
        assertEquals(3000, clips.get(1).getStartTimeInURL());
        assertEquals(3000, clips.get(1).getStartTime());
        assertEquals(10000, VideoBean.totalDuration);
        assertEquals(2, activity.getThumbnailBitmaps().size());
        assertPlayedFor(1, 7000);
    }

    @Test
    public void theImagePanelSetsTheImageClipsDuration() throws InterruptedException {
        Vector<VideoBean> clips = open(video, image);
        // Selecting clip 1, the image, makes the trim entry open the image duration panel instead
        // of ClipFragment.
        activity.onItemClick(1);
        ImageTypeVideoClipFragment panel = (ImageTypeVideoClipFragment) openFromBar(R.string.clip_trim);
        BubbleSeekBar seekBar = panel.getView().findViewById(R.id.seekbar);
        // The listener is called directly with progress 4, as if the user had dragged the bar to 4
        // s.
        panel.onProgressChanged(seekBar, 4, 4.0f, true);
        confirm(panel);

        assertEquals(4000, clips.get(1).getDuration());
        // The image now follows the 10000 ms video for 4000 ms, so it ends at 14000, which is also
        // the total.
        assertEquals(14000, clips.get(1).getEndTime());
        assertEquals(14000, VideoBean.totalDuration);
        // The original ratio is the image's width over its height, 64 / 48, about 1.333.
        assertEquals(64 / 48f, clips.get(1).getOriginalRatio(), 0.001f);
        assertPlayedFor(1, 4000);
    }

    @Test
    public void aClipIndexOutOfTheListGivesTheTrimErrorAndNoPanel() {
        open(video, image);
        Fragment panel = openFromBar(R.string.clip_trim);
        // Cancel closes this first panel before the selection changes.
        panel.getView().findViewById(R.id.iv_trim_cancel).performClick();
        activity.onItemClick(1);
        RecyclerView strip = activity.findViewById(R.id.rv_clips);
        ((RecyclerAdapter) strip.getAdapter()).onItemDismiss(1);

        // With the index out of range, the trim entry shows the error toast and no panel at all.
        assertNull(openFromBar(R.string.clip_trim));
        assertEquals("Trim error,indexOutOfBoundsException", ShadowToast.getTextOfLatestToast());
    }
}
