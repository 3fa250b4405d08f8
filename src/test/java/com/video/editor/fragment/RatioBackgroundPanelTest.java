package com.video.editor.fragment;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.filter.more.filter.TestFliter;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.BackgroundComplexRvAdapter;
import com.video.editor.view.MPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import testutil.MediaFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ratio and background panels, opened from the editor's bar, acting on the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RatioBackgroundPanelTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;

    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;
    private MPlayerView playerView;

    @BeforeClass
    public static void makeMedia() {
        video = MediaFiles.video(MEDIA.getRoot(), "wide.mp4", 320, 180, 1, false);
    }

    @Before
    public void open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putStringArrayListExtra("media_paths", new ArrayList<>(Collections.singletonList(video.getPath())));
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        activity = controller.get();
        playerView = activity.findViewById(R.id.player_view);
        playerView.onSurfaceTextureAvailable(new SurfaceTexture(0), playerView.getWidth(), playerView.getHeight());
        for (int i = 0; i < 200 && playerView.getDecoderSurface() == null; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void openPanel(int label) {
        ViewGroup bar = activity.findViewById(R.id.ll_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(activity.getString(label))) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nineSixteenResizesThePreviewAndConfirmKeepsItForExport() {
        openPanel(R.string.ratio_panel);
        activity.findViewById(R.id.fl_9_16).performClick();
        ViewGroup.LayoutParams container = playerView.getContainerLayout().getLayoutParams();
        assertEquals(9f / 16f, (float) container.width / container.height, 0.01f);

        activity.findViewById(R.id.iv_ratio_confirm).performClick();
        assertEquals("9:16", activity.getVideoSaveRatioName());
        assertEquals(0.5625f, activity.getVideoRatio(), 0f);
        assertEquals(container.width, activity.getMplayerContainerWidth());
        assertEquals(container.height, activity.getMplayerContainerHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.panel_container).getVisibility());
    }

    @Test
    public void aColourTapSetsThatColourBehindThePreview() {
        openPanel(R.string.background_panel);
        RecyclerView colours = activity.findViewById(R.id.list_color);
        colours.getChildAt(3).performClick();
        float[] shown = ReflectionHelpers.getField(playerView.getTestFilter(), "backgroundColor");
        assertArrayEquals(new float[]{1f, 0x5c / 255f, 0x5c / 255f, 1f}, shown, 1e-4f);
        assertEquals(0xffff5c5c, activity.getVideoBackgroundColor());
        assertEquals(1, activity.getVideoBackMode());
    }

    @Test
    public void theFirstTextureCellBlursAndTheOthersSetTheirPicture() {
        openPanel(R.string.background_panel);
        RecyclerView grid = activity.findViewById(R.id.rv_background);
        TestFliter filter = playerView.getTestFilter();
        grid.getChildAt(1).findViewById(R.id.iv_bg_texture).performClick();
        assertEquals(0, (int) ReflectionHelpers.getField(filter, "backgroundType"));
        assertEquals(0, activity.getVideoBackMode());

        grid.getChildAt(2).findViewById(R.id.iv_bg_texture).performClick();
        assertEquals(2, (int) ReflectionHelpers.getField(filter, "backgroundType"));
        assertEquals(2, activity.getVideoBackMode());
        assertEquals(BackgroundComplexRvAdapter.backgroundTextures[1], activity.getVideoBackgroundBitmapUrl());
    }
}
