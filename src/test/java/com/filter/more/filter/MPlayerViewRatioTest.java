package com.filter.more.filter;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.bean.VideoBean;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.view.MPlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import testutil.MediaFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rects MPlayerView.applyRatio hands the preview's TestFliter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MPlayerViewRatioTest {
    @Rule
    public final TemporaryFolder media = new TemporaryFolder();

    @Test
    public void wideClipInASquareFrameGetsItsRectsTurnedWithTheClip() throws InterruptedException {
        File wide = MediaFiles.video(media.getRoot(), "wide.mp4", 320, 180, 1, false);
        File turned = MediaFiles.rotated(media.getRoot(), "turned.mp4", wide, 90);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putStringArrayListExtra("media_paths", new ArrayList<>(Arrays.asList(wide.getPath(), turned.getPath())));
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        try {
            MPlayerView playerView = controller.get().findViewById(R.id.player_view);
            playerView.onSurfaceTextureAvailable(new SurfaceTexture(0), playerView.getWidth(), playerView.getHeight());
            for (int i = 0; i < 200 && playerView.getDecoderSurface() == null; i++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            VideoBean plain = VideoEditActivity.Companion.getVideoBeans().get(0);
            VideoBean rotated = VideoEditActivity.Companion.getVideoBeans().get(1);
            assertEquals(0, plain.getRotation());
            assertEquals(270, rotated.getRotation());

            playerView.applyRatio("1:1", 1f, plain);
            TestFliter filter = playerView.getTestFilter();
            assertArrayEquals(new float[]{0f, 0.21875f, 1f, 0.78125f}, filter.videoRect, 1e-4f);
            assertArrayEquals(new float[]{-0.38889f, 0f, 1.38889f, 1f}, filter.backgroundRect, 1e-4f);

            playerView.applyRatio("1:1", 1f, rotated);
            assertArrayEquals(new float[]{0.21875f, 0f, 0.78125f, 1f}, filter.videoRect, 1e-4f);
            assertArrayEquals(new float[]{0f, -0.38889f, 1f, 1.38889f}, filter.backgroundRect, 1e-4f);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
