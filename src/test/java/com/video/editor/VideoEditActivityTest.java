/*
 * Checks the editor activity under Robolectric over a 2 s video and a 64 by 48 image. It covers
 * how picked files become clip beans with start times and a total duration, that each bar entry
 * shows exactly one panel, the back-press exit dialog, reordering clips, and seeking by a position
 * on the joined timeline. Results are read from static state (the companion's clip vector,
 * VideoBean.totalDuration, CustomPlayerControlView.mCurrentVideoIndex) after each test opens its
 * own editor through the Editor rule.
 */
package com.video.editor;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bean.VideoBean;
import com.video.editor.adapter.RecyclerAdapter;
import com.video.editor.view.CustomPlayerControlView;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Vector;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File image;

    @Rule
    public final Editor editor = new Editor();

    @BeforeClass
    public static void makeMedia() {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 320, 180, 2, false);
        image = MediaFiles.image(MEDIA.getRoot(), "photo.png", 64, 48);
    }

    @Test
    public void opensThePickedVideoAndImageAsClipsInOrder() {
        VideoEditActivity activity = editor.open(video, image);
        Vector<VideoBean> clips = VideoEditActivity.Companion.getVideoBeans();
        assertEquals(2, clips.size());
        assertEquals(video.getPath(), clips.get(0).getPath());
        // The image clip lasts 3000 ms and starts where the 2000 ms video ends, giving a total of
        // 2000 + 3000 = 5000.
        assertEquals(2000, clips.get(0).getDuration());
        assertTrue(clips.get(1).isImage());
        assertEquals(3000, clips.get(1).getDuration());
        assertEquals(2000, clips.get(1).getStartTime());
        assertEquals(5000, VideoBean.totalDuration);
        // One thumbnail and one player window per clip.
        assertEquals(2, activity.getThumbnailBitmaps().size());
        assertEquals(2, activity.getPlayer().getCurrentTimeline().getWindowCount());
    }

    @Test
    public void eachBarEntryOpensItsPanel() {
        VideoEditActivity activity = editor.open(video, image);
        ViewGroup bar = activity.findViewById(R.id.ll_bottom_bar);
        ViewGroup panels = activity.findViewById(R.id.panel_container);
        assertEquals(11, bar.getChildCount());
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).performClick();
            Editor.idle();
            int shown = 0;
            for (int p = 0; p < panels.getChildCount(); p++) {
                // Counts the panel container's visible children; the entry's label becomes the
                // failure message.
                shown += panels.getChildAt(p).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals(((TextView) bar.getChildAt(i)).getText().toString(), 1, shown);
            // Closed before the next entry so the previous panel is not still visible and counted
            // twice.
            activity.closePanel();
        }
    }

    @Test
    public void exitDialogCancelKeepsTheEditorAndConfirmFinishesIt() {
        VideoEditActivity activity = editor.open(video, image);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel only dismisses the dialog and leaves the editor open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Editor.idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editor.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingAClipReordersTheClipsAndTheirTimes() throws InterruptedException {
        VideoEditActivity activity = editor.open(video, image);
        RecyclerView strip = activity.findViewById(R.id.rv_clips);
        ((RecyclerAdapter) strip.getAdapter()).onItemMove(0, 1);
        Vector<VideoBean> clips = VideoEditActivity.Companion.getVideoBeans();
        // the list follows once the player has moved its playlist
        Editor.waitFor(0, () -> clips.get(0).isImage());
        assertTrue(clips.get(0).isImage());
        // Times are rebuilt in the new order: the image covers 0 to 3000 and the video 3000 to
        // 5000.
        assertEquals(0, clips.get(0).getStartTime());
        assertEquals(3000, clips.get(0).getEndTime());
        assertEquals(3000, clips.get(1).getStartTime());
        assertEquals(5000, clips.get(1).getEndTime());
    }

    @Test
    public void seekToTotalPositionLandsInTheClipHoldingThatPoint() {
        VideoEditActivity activity = editor.open(video, image);
        CustomPlayerControlView control = activity.findViewById(R.id.player_control_view);
        // 1999 is still inside clip 0's 0 to 2000 span, so the player stays on item 0 at 1999 ms.
        control.seekToTotalPosition(1999);
        assertEquals(0, activity.getPlayer().getCurrentMediaItemIndex());
        assertEquals(1999, activity.getPlayer().getCurrentPosition());

        // 2000 is the first millisecond of clip 1, so the player moves to item 1 at local position
        // 2000 - 2000 = 0; the control's static index and total position follow.
        control.seekToTotalPosition(2000);
        assertEquals(1, activity.getPlayer().getCurrentMediaItemIndex());
        assertEquals(0, activity.getPlayer().getCurrentPosition());
        assertEquals(1, CustomPlayerControlView.mCurrentVideoIndex);
        assertEquals(2000, control.getTotalCurrentPosition());
    }
}
