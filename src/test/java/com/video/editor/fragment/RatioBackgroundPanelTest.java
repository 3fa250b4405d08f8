/*
 * Opens the editor on one generated clip and drives the ratio and background panels through their
 * views. Each test checks two places: the preview (its container's size, and the filter's fields
 * read by reflection) and the values the activity keeps for export. The clip is made once for the
 * whole class in a class-level temporary folder. Each test then gets a fresh activity from the
 * Editor rule, followed by a preview whose render thread has finished setting up; that order is
 * needed because showPreview reads the activity that open set.
 */
package com.video.editor.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.filter.more.filter.TestFilter;
import com.video.editor.R;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.BackgroundComplexRvAdapter;
import com.video.editor.view.MPlayerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The ratio and background panels, opened from the editor's bar, acting on the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RatioBackgroundPanelTest {
    /**
     * A class rule, so the folder and the clip in it outlive every test and are deleted only after
     * the last one.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;

    @Rule
    public final Editor editor = new Editor();
    private VideoEditActivity activity;
    private MPlayerView playerView;

    @BeforeClass
    public static void makeMedia() {
        // A wide 16:9 clip (320×180, one second, no sound), so both 9:16 and 1:1 differ from the
        // clip's own ratio.
        video = MediaFiles.video(MEDIA.getRoot(), "wide.mp4", 320, 180, 1, false);
    }

    @Before
    public void open() throws InterruptedException {
        activity = editor.open(video);
        playerView = editor.showPreview();
    }

    @Test
    public void nineSixteenResizesThePreviewAndConfirmKeepsItForExport() {
        editor.tapBar(R.string.ratio_panel);
        activity.findViewById(R.id.fl_9_16).performClick();
        ViewGroup.LayoutParams container = playerView.getContainerLayout().getLayoutParams();
        // Compares only the width-to-height shape, 9/16 = 0.5625 within 0.01, because rounding the
        // container to whole pixels keeps an exact match from holding.
        assertEquals(9f / 16f, (float) container.width / container.height, 0.01f);

        activity.findViewById(R.id.iv_ratio_confirm).performClick();
        assertEquals("9:16", activity.getVideoSaveRatioName());
        // Exact match with zero tolerance: confirm stores the chosen ratio itself, and 9/16 is
        // exactly 0.5625 as a float.
        assertEquals(0.5625f, activity.getVideoRatio(), 0f);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_container).getVisibility());
    }

    @Test
    public void theReopenedPanelKeepsTheClipsRatio() {
        editor.tapBar(R.string.ratio_panel);
        activity.findViewById(R.id.iv_ratio_confirm).performClick();
        // Confirming with no cell chosen keeps the clip's own ratio, saved under the name
        // "original".
        assertEquals("original", activity.getVideoSaveRatioName());

        editor.tapBar(R.string.ratio_panel);
        activity.findViewById(R.id.fl_1_1).performClick();
        activity.findViewById(R.id.iv_ratio_confirm).performClick();
        // The panel is reopened after 1:1 was confirmed and then confirmed again untouched; the
        // saved ratio must stay 1:1 rather than fall back to the clip's own.
        editor.tapBar(R.string.ratio_panel);
        activity.findViewById(R.id.iv_ratio_confirm).performClick();
        assertEquals("1:1", activity.getVideoSaveRatioName());
        assertEquals(1f, activity.getVideoRatio(), 0f);
    }

    @Test
    public void aColourTapSetsThatColourBehindThePreview() {
        editor.tapBar(R.string.background_panel);
        RecyclerView colours = activity.findViewById(R.id.list_color);
        colours.getChildAt(3).performClick();
        float[] shown = ReflectionHelpers.getField(playerView.getTestFilter(), "backgroundColor");
        // The filter holds the colour as RGBA floats from 0 to 1. For 0xff5c5c that gives red 1,
        // green and blue 0x5c = 92, and 92/255 ≈ 0.361, with alpha 1.
        assertArrayEquals(new float[]{1f, 0x5c / 255f, 0x5c / 255f, 1f}, shown, 1e-4f);
        // The activity keeps the same colour as one ARGB int, and a colour tap sets back mode 1.
        assertEquals(0xffff5c5c, activity.getVideoBackgroundColor());
        assertEquals(1, activity.getVideoBackMode());
    }

    @Test
    public void theFirstTextureCellBlursAndTheOthersSetTheirPicture() {
        editor.tapBar(R.string.background_panel);
        RecyclerView grid = activity.findViewById(R.id.rv_background);
        TestFilter filter = playerView.getTestFilter();
        // Child 1 holds the cell that blurs: it sets type 0 in both the filter and the activity.
        grid.getChildAt(1).findViewById(R.id.iv_bg_texture).performClick();
        assertEquals(0, (int) ReflectionHelpers.getField(filter, "backgroundType"));
        assertEquals(0, activity.getVideoBackMode());

        grid.getChildAt(2).findViewById(R.id.iv_bg_texture).performClick();
        assertEquals(2, (int) ReflectionHelpers.getField(filter, "backgroundType"));
        assertEquals(2, activity.getVideoBackMode());
        // Child 2 maps to backgroundTextures[1], so texture indexes run one behind the grid's
        // children.
        assertEquals(BackgroundComplexRvAdapter.backgroundTextures[1], activity.getVideoBackgroundBitmapUrl());
    }
}
