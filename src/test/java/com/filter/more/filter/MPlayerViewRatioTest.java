/*
 * Opens two generated clips through the Editor rule: a 320x180 clip, and a copy with a 90°
 * rotation that its VideoBean reports as 270. applyRatio with a 1:1 frame is expected to letterbox
 * the plain clip vertically and the rotated one horizontally, with the background rect stretched
 * beyond 0..1 on the other axis.
 */
package com.filter.more.filter;

import com.bean.VideoBean;
import com.video.editor.VideoEditActivity;
import com.video.editor.view.MPlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The rects MPlayerView.applyRatio hands the preview's TestFilter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MPlayerViewRatioTest {
    @Rule
    public final TemporaryFolder media = new TemporaryFolder();
    @Rule
    public final Editor editor = new Editor();

    @Test
    public void wideClipInASquareFrameGetsItsRectsTurnedWithTheClip() throws InterruptedException {
        File wide = MediaFiles.video(media.getRoot(), "wide.mp4", 320, 180, 1, false);
        File turned = MediaFiles.rotated(media.getRoot(), "turned.mp4", wide, 90);
        editor.open(wide, turned);
        MPlayerView playerView = editor.showPreview();
        VideoBean plain = VideoEditActivity.Companion.getVideoBeans().get(0);
        VideoBean rotated = VideoEditActivity.Companion.getVideoBeans().get(1);
        assertEquals(0, plain.getRotation());
        assertEquals(270, rotated.getRotation());

        playerView.applyRatio("1:1", 1f, plain);
        TestFilter filter = playerView.getTestFilter();
        // 180/320 = 0.5625 of the square's height, centred: 0.5 ± 0.28125 gives 0.21875 to
        // 0.78125.
        assertArrayEquals(new float[]{0f, 0.21875f, 1f, 0.78125f}, filter.videoRect, 1e-4f);
        // The background fills the frame at the clip's aspect: its width is 320/180 = 1.7778,
        // centred, so it runs from -0.38889 to 1.38889.
        assertArrayEquals(new float[]{-0.38889f, 0f, 1.38889f, 1f}, filter.backgroundRect, 1e-4f);

        playerView.applyRatio("1:1", 1f, rotated);
        // The same filter object is read again, so its fields now hold the second call's result,
        // with the axes swapped.
        assertArrayEquals(new float[]{0.21875f, 0f, 0.78125f, 1f}, filter.videoRect, 1e-4f);
        assertArrayEquals(new float[]{0f, -0.38889f, 1f, 1.38889f}, filter.backgroundRect, 1e-4f);
    }
}
