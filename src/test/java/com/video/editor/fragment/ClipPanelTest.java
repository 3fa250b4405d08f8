package com.video.editor.fragment;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bean.VideoBean;
import com.google.android.exoplayer2.Timeline;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.RecyclerAdapter;
import com.video.editor.util.DisplayUtil;
import com.video.editor.view.ThumbRangeBar;
import com.video.editor.view.bubbleseekbar.BubbleSeekBar;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Vector;

import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The clip panels as the editor's bar opens them: trim, split, an image clip's duration. */
@RunWith(RobolectricTestRunner.class)
public class ClipPanelTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File image;

    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;

    @BeforeClass
    public static void makeMedia() {
        video = MediaFiles.video(MEDIA.getRoot(), "ten.mp4", 320, 180, 10, false);
        image = MediaFiles.image(MEDIA.getRoot(), "photo.png", 64, 48);
    }

    private Vector<VideoBean> open(File... media) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : media) {
            paths.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putStringArrayListExtra("media_paths", paths);
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        activity = controller.get();
        return VideoEditActivity.Companion.getVideoBeans();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Taps the bar's entry of that label and lets the shown panel lay out; returns the panel. */
    private Fragment openFromBar(String label) {
        ViewGroup bar = activity.findViewById(R.id.ll_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (label.contentEquals(((TextView) bar.getChildAt(i)).getText())) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.panel_container && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** A finger on the range bar from one time (ms of the bar) to another. */
    private static void drag(ThumbRangeBar bar, long duration, long from, long to) {
        int range = ClipFragment.screenWidth - DisplayUtil.dipToPx(80);
        float left = (bar.getWidth() - range) / 2f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + range * from / (float) duration, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + range * to / (float) duration, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + range * to / (float) duration, y, 0));
    }

    private void confirm(Fragment panel) {
        panel.getView().findViewById(R.id.iv_trim_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the player's playlist to take the change: the clip's window lasts durationMs. */
    private void assertPlayedFor(int clip, long durationMs) throws InterruptedException {
        Timeline.Window window = new Timeline.Window();
        for (int i = 0; i < 300; i++) {
            Timeline timeline = activity.getPlayer().getCurrentTimeline();
            if (timeline.getWindowCount() > clip && timeline.getWindow(clip, window).getDurationMs() == durationMs) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("clip " + clip + " does not play for " + durationMs + " ms");
    }

    @Test
    public void trimmingKeepsTheHandlesPartAndTheTimelineFollows() throws InterruptedException {
        Vector<VideoBean> clips = open(video, image);
        ClipFragment panel = (ClipFragment) openFromBar("Trim");
        ThumbRangeBar bar = panel.getView().findViewById(R.id.trim_rangebar);
        drag(bar, 10000, 0, 2000);
        drag(bar, 10000, 10000, 6000);
        confirm(panel);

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
        ClipFragment panel = (ClipFragment) openFromBar("Split");
        drag((ThumbRangeBar) panel.getView().findViewById(R.id.split_rangebar), 10000, 5000, 3000);
        confirm(panel);

        assertEquals(2, clips.size());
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
        activity.onItemClick(1);
        ImageTypeVideoClipFragment panel = (ImageTypeVideoClipFragment) openFromBar("Trim");
        BubbleSeekBar seekBar = panel.getView().findViewById(R.id.seekbar);
        panel.onProgressChanged(seekBar, 4, 4.0f, true);
        confirm(panel);

        assertEquals(4000, clips.get(1).getDuration());
        assertEquals(14000, clips.get(1).getEndTime());
        assertEquals(14000, VideoBean.totalDuration);
        assertEquals(64 / 48f, clips.get(1).getOriginalRatio(), 0.001f);
        assertPlayedFor(1, 4000);
    }

    @Test
    public void aClipIndexOutOfTheListGivesTheTrimErrorAndNoPanel() {
        open(video, image);
        Fragment panel = openFromBar("Trim");
        panel.getView().findViewById(R.id.iv_trim_cancel).performClick();
        activity.onItemClick(1);
        RecyclerView strip = activity.findViewById(R.id.rv_clips);
        ((RecyclerAdapter) strip.getAdapter()).onItemDismiss(1);

        assertNull(openFromBar("Trim"));
        assertEquals("Trim error,indexOutOfBoundsException", ShadowToast.getTextOfLatestToast());
    }
}
