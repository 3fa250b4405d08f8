/*
 * Tests the filter, adjustment and effects panels of VideoEditActivity against two places: the
 * preview MPlayerView's filter lists, which show what is drawn, and the activity's
 * VideoProcessConfig, which the export reads. Panels are opened with tapBar and driven through
 * their real views and buttons. The screen size is fixed so panel layout and the slider's geometry
 * stay the same from run to run. A last test checks that an image clip's picture period moves with
 * its clip when clips are reordered.
 */
package com.video.editor;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.filter.more.filter.GlDynamicValueFilter;
import com.filter.more.filter.ImageTypeVideoFilter;
import com.util.egl.GlFilterPeriod;
import com.util.egl.VideoProcessConfig;
import com.video.editor.adapter.RecyclerAdapter;
import com.video.editor.fragment.FilterFragment;
import com.video.editor.view.CustomPlayerControlView;
import com.video.editor.view.MPlayerView;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The filter, adjustment and effects panels over an editor holding a 2 s video and an image (2 s to 5 s). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LooksPanelsTest {
    /**
     * A class rule, so the clip and image are made once for every test.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File image;

    @Rule
    public final Editor editor = new Editor();
    private VideoEditActivity activity;
    private MPlayerView preview;

    @BeforeClass
    public static void makeMedia() {
        // A 2 s clip followed by the image, which therefore runs from 2000 to 5000 ms on the
        // timeline, as the last test first checks.
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 320, 180, 2, false);
        image = MediaFiles.image(MEDIA.getRoot(), "photo.png", 64, 48);
    }

    private void open() {
        activity = editor.open(video, image);
        preview = activity.findViewById(R.id.player_view);
    }

    /** Drags the adjustment slider to the value's place on its track. */
    private void slideTo(float value, float min, float max) {
        View bar = editor.panelView(R.id.seekbar_controll);
        // The slider's track is taken to be inset 24 dp from each side of the bar.
        float inset = 24 * bar.getResources().getDisplayMetrics().density;
        // Worked example: a bar 1000 px wide at density 2 has a 48 px inset, so 20 on the -50 to
        // 50 range lands at 48 + 904 × 70 / 100 ≈ 681 px.
        float x = inset + (bar.getWidth() - 2 * inset) * (value - min) / (max - min);
        Editor.drag(bar, 10, x, x);
    }

    private Map<String, Float> adjustmentsOnPreview() {
        Map<String, Float> values = new HashMap<>();
        // Values are keyed by filter name, so two periods with the same name would leave only the
        // last one's value.
        for (GlFilterPeriod period : preview.adjustFilterList.getFilterPeriods()) {
            GlDynamicValueFilter filter = (GlDynamicValueFilter) period.getFilter();
            values.put(filter.getFilterName(), filter.getAdjustProgress());
        }
        return values;
    }

    @Test
    public void aSliderMoveSetsTheSelectedAdjustmentOnlyAndConfirmKeepsItForTheExport() {
        open();
        editor.tapBar(R.string.looks_adjust);
        // Opening the adjustment panel puts all ten adjustments on the preview, one period each.
        assertEquals(10, preview.adjustFilterList.getFilterPeriods().size());

        // right after opening, brightness is the highlighted tool the slider drives
        slideTo(20, -50, 50);
        RecyclerView tools = (RecyclerView) editor.panelView(R.id.rv_adjust);
        // The tool at position 1 is contrast, as the values checked below show.
        tools.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_ajust_icon).performClick();
        slideTo(-30, -50, 50);

        Map<String, Float> values = adjustmentsOnPreview();
        // remove takes brightness and contrast out of the map, so the loop below sees only the
        // other eight, which must all be 0.
        assertEquals(20f, values.remove("brightness"), 0.01f);
        assertEquals(-30f, values.remove("contrast"), 0.01f);
        for (float other : values.values()) {
            assertEquals(0f, other, 0f);
        }

        editor.panelView(R.id.iv_adjust_confirm).performClick();
        List<VideoProcessConfig.FilterConfig> kept = activity.getVideoProcessConfig().adjustFilterConfigList;
        // Confirm keeps only the two adjustments moved from 0, brightness first.
        assertEquals(2, kept.size());
        assertEquals("brightness", kept.get(0).filterName);
        assertEquals(20f, kept.get(0).adjustProgress, 0.01f);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_container).getVisibility());
    }

    @Test
    public void cancelZeroesAllTenAdjustments() {
        open();
        editor.tapBar(R.string.looks_adjust);
        // Brightness at 20 is confirmed before the panel is opened again.
        slideTo(20, -50, 50);
        editor.panelView(R.id.iv_adjust_confirm).performClick();
        editor.tapBar(R.string.looks_adjust);
        slideTo(-40, -50, 50);

        editor.panelView(R.id.iv_adjust_cancel).performClick();
        // Cancel zeroes all ten on the preview, including the brightness confirmed earlier, and
        // empties the config's adjustment list.
        for (float value : adjustmentsOnPreview().values()) {
            assertEquals(0f, value, 0f);
        }
        assertTrue(activity.getVideoProcessConfig().adjustFilterConfigList.isEmpty());
    }

    @Test
    public void choosingAFilterPutsItOnThePreviewAndCancelTakesItOff() {
        open();
        editor.tapBar(R.string.looks_filter);
        ViewGroup options = (ViewGroup) editor.panelView(R.id.ll_container);
        // The option at index 2 is Sepia, as the checks below show.
        options.getChildAt(2).performClick();

        // At 4000 ms, inside the image clip, the filter is still active, so it is not limited to
        // the video clip.
        assertEquals(1, preview.getFilterList().getActivePeriods(4000).size());
        assertEquals("Sepia", activity.getVideoFilterName());
        assertEquals("Sepia", activity.getVideoProcessConfig().filterConfigList.get(0).filterName);
        // The chosen option's index is kept in the default shared preferences under
        // filter_selection.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("filter_selection", -1));

        options.getChildAt(5).performClick();
        // Choosing a second filter replaces the first rather than adding to it.
        assertEquals(1, preview.getFilterList().getFilterPeriods().size());
        editor.panelView(R.id.iv_cancel).performClick();
        Editor.idle();
        // Cancel takes the filter off the preview and out of the config.
        assertTrue(preview.getFilterList().getFilterPeriods().isEmpty());
        assertTrue(activity.getVideoProcessConfig().filterConfigList.isEmpty());
    }

    @Test
    public void theFilterPanelsViewMadeAgainMarksTheChosenFilter() {
        open();
        editor.tapBar(R.string.looks_filter);
        ((ViewGroup) editor.panelView(R.id.ll_container)).getChildAt(2).performClick();
        Fragment panel = editor.fragment(FilterFragment.class);
        // Detaching and attaching makes the panel build its view again; commitNow does it before
        // the next line.
        activity.getSupportFragmentManager().beginTransaction().detach(panel).attach(panel).commitNow();
        View chosen = ((ViewGroup) editor.panelView(R.id.ll_container)).getChildAt(2);
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.iv_beauty_circle).getVisibility());
    }

    @Test
    public void anEffectHeldFromOneToThreeSecondsDrawsOverThatPeriodUntilCancelled() {
        open();
        editor.tapBar(R.string.looks_effects);
        CustomPlayerControlView control = activity.findViewById(R.id.player_control_view);
        ViewGroup options = (ViewGroup) editor.panelView(R.id.ll_container);
        control.seekToTotalPosition(1000);
        // Holding the first effect from 1000 to 3000 ms gives one period, checked below as 1000
        // included and 3000 excluded.
        Editor.touch(options.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5);
        control.seekToTotalPosition(3000);
        Editor.touch(options.getChildAt(0), MotionEvent.ACTION_UP, 5, 5);

        List<GlFilterPeriod> periods = preview.getFxFilterList().getFilterPeriods();
        assertEquals(1, periods.size());
        assertFalse(periods.get(0).contains(999));
        assertTrue(periods.get(0).contains(1000));
        assertTrue(periods.get(0).contains(2999));
        assertFalse(periods.get(0).contains(3000));
        assertEquals(1000, periods.get(0).getFilter().startOffset);
        // The player is not left playing once the hold ends.
        assertFalse(activity.getPlayer().getPlayWhenReady());

        editor.panelView(R.id.iv_confirm).performClick();
        editor.tapBar(R.string.looks_effects);
        // A second effect held from 3000 to 4000 ms, then cancelled rather than confirmed.
        Editor.touch(options.getChildAt(1), MotionEvent.ACTION_DOWN, 5, 5);
        control.seekToTotalPosition(4000);
        Editor.touch(options.getChildAt(1), MotionEvent.ACTION_UP, 5, 5);
        editor.panelView(R.id.iv_fx_cancel).performClick();
        // periods is the same list object read earlier; cancel drops only the unconfirmed effect
        // and keeps the first, named Soul and ending at 3000 in the config.
        assertEquals(1, periods.size());
        assertEquals(1, activity.getVideoProcessConfig().fxFilterConfigList.size());
        assertEquals("Soul", activity.getVideoProcessConfig().fxFilterConfigList.get(0).filterName);
        assertEquals(3000, activity.getVideoProcessConfig().fxFilterConfigList.get(0).endTimeMs);
    }

    @Test
    public void theImageClipsPictureFollowsItsClipWhenTheClipsMove() throws InterruptedException {
        open();
        assertImageAt(2000, 5000);

        RecyclerView strip = activity.findViewById(R.id.rv_clips);
        ((RecyclerAdapter) strip.getAdapter()).onItemMove(0, 1);
        Editor.waitFor(0, () -> VideoEditActivity.Companion.getVideoBeans().get(0).isImage());
        // The image is now first, so its picture runs 0 to 3000 ms and its config points at clip
        // index 0.
        assertImageAt(0, 3000);
        assertEquals(0, activity.getVideoProcessConfig().imageTypeVideoFilterConfigList.get(0).videoBeanIndex);
    }

    private void assertImageAt(long start, long end) {
        int pictures = 0;
        for (GlFilterPeriod period : preview.getImageTypeVideoFilterList().getFilterPeriods()) {
            if (period.getFilter() instanceof ImageTypeVideoFilter) {
                pictures++;
                // Both edges are checked as half-open: start and end - 1 inside, start - 1 and end
                // outside.
                assertTrue(period.contains(start) && period.contains(end - 1));
                assertFalse(period.contains(start - 1) || period.contains(end));
            }
        }
        // Exactly one ImageTypeVideoFilter period; other kinds of filter in the list are skipped.
        assertEquals(1, pictures);
        VideoProcessConfig.FilterConfig config = activity.getVideoProcessConfig().imageTypeVideoFilterConfigList.get(0);
        assertEquals(start, config.startTimeMs);
        assertEquals(end, config.endTimeMs);
    }
}
