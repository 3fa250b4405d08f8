package com.video.editor;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.filter.more.filter.GlDynamicValueFilter;
import com.filter.more.filter.ImageTypeVideoFilter;
import com.util.egl.GlFilterPeriod;
import com.util.egl.VideoProcessConfig;
import com.video.editor.adapter.RecyclerAdapter;
import com.video.editor.view.CustomPlayerControlView;
import com.video.editor.view.MPlayerView;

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
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The filter, adjustment and effects panels over an editor holding a 2 s video and an image (2 s to 5 s). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LooksPanelsTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File image;

    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;
    private MPlayerView preview;

    @BeforeClass
    public static void makeMedia() {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 320, 180, 2, false);
        image = MediaFiles.image(MEDIA.getRoot(), "photo.png", 64, 48);
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putStringArrayListExtra("media_paths", new ArrayList<>(Arrays.asList(video.getPath(), image.getPath())));
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        activity = controller.get();
        preview = activity.findViewById(R.id.player_view);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void tapBar(int label) {
        ViewGroup bar = activity.findViewById(R.id.ll_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(activity.getString(label))) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View panelView(int id) {
        return activity.findViewById(R.id.panel_container).findViewById(id);
    }

    /** Drags the adjustment slider to the value's place on its track. */
    private void slideTo(float value, float min, float max) {
        View bar = panelView(R.id.seekbar_controll);
        float inset = 24 * bar.getResources().getDisplayMetrics().density;
        float x = inset + (bar.getWidth() - 2 * inset) * (value - min) / (max - min);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private Map<String, Float> adjustmentsOnPreview() {
        Map<String, Float> values = new HashMap<>();
        for (GlFilterPeriod period : preview.adjustFilterList.getFilterPeriods()) {
            GlDynamicValueFilter filter = (GlDynamicValueFilter) period.getFilter();
            values.put(filter.getFilterName(), filter.getAdjustProgress());
        }
        return values;
    }

    @Test
    public void aSliderMoveSetsTheSelectedAdjustmentOnlyAndConfirmKeepsItForTheExport() {
        open();
        tapBar(R.string.looks_adjust);
        assertEquals(10, preview.adjustFilterList.getFilterPeriods().size());

        // right after opening, brightness is the highlighted tool the slider drives
        slideTo(20, -50, 50);
        RecyclerView tools = (RecyclerView) panelView(R.id.rv_adjust);
        tools.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_ajust_icon).performClick();
        slideTo(-30, -50, 50);

        Map<String, Float> values = adjustmentsOnPreview();
        assertEquals(20f, values.remove("brightness"), 0.01f);
        assertEquals(-30f, values.remove("contrast"), 0.01f);
        for (float other : values.values()) {
            assertEquals(0f, other, 0f);
        }

        panelView(R.id.iv_adjust_confirm).performClick();
        List<VideoProcessConfig.FilterConfig> kept = activity.getVideoProcessConfig().adjustFilterConfigList;
        assertEquals(2, kept.size());
        assertEquals("brightness", kept.get(0).filterName);
        assertEquals(20f, kept.get(0).adjustProgress, 0.01f);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_container).getVisibility());
    }

    @Test
    public void cancelZeroesAllTenAdjustments() {
        open();
        tapBar(R.string.looks_adjust);
        slideTo(20, -50, 50);
        panelView(R.id.iv_adjust_confirm).performClick();
        tapBar(R.string.looks_adjust);
        slideTo(-40, -50, 50);

        panelView(R.id.iv_adjust_cancel).performClick();
        for (float value : adjustmentsOnPreview().values()) {
            assertEquals(0f, value, 0f);
        }
        assertTrue(activity.getVideoProcessConfig().adjustFilterConfigList.isEmpty());
    }

    @Test
    public void choosingAFilterPutsItOnThePreviewAndCancelTakesItOff() {
        open();
        tapBar(R.string.looks_filter);
        ViewGroup options = (ViewGroup) panelView(R.id.ll_container);
        options.getChildAt(2).performClick();

        assertEquals(1, preview.getFilterList().getActivePeriods(4000).size());
        assertEquals("Sepia", activity.getVideoFilterName());
        assertEquals("Sepia", activity.getVideoProcessConfig().filterConfigList.get(0).filterName);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("filter_selection", -1));

        options.getChildAt(5).performClick();
        assertEquals(1, preview.getFilterList().getFilterPeriods().size());
        panelView(R.id.iv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.getFilterList().getFilterPeriods().isEmpty());
        assertTrue(activity.getVideoProcessConfig().filterConfigList.isEmpty());
    }

    @Test
    public void anEffectHeldFromOneToThreeSecondsDrawsOverThatPeriodUntilCancelled() {
        open();
        tapBar(R.string.looks_effects);
        CustomPlayerControlView control = activity.findViewById(R.id.player_control_view);
        ViewGroup options = (ViewGroup) panelView(R.id.ll_container);
        control.seekToTotalPosition(1000);
        touch(options.getChildAt(0), MotionEvent.ACTION_DOWN);
        control.seekToTotalPosition(3000);
        touch(options.getChildAt(0), MotionEvent.ACTION_UP);

        List<GlFilterPeriod> periods = preview.getFxFilterList().getFilterPeriods();
        assertEquals(1, periods.size());
        assertFalse(periods.get(0).contains(999));
        assertTrue(periods.get(0).contains(1000));
        assertTrue(periods.get(0).contains(2999));
        assertFalse(periods.get(0).contains(3000));
        assertEquals(1000, periods.get(0).getFilter().startOffset);
        assertFalse(activity.getPlayer().getPlayWhenReady());

        panelView(R.id.iv_confirm).performClick();
        tapBar(R.string.looks_effects);
        touch(options.getChildAt(1), MotionEvent.ACTION_DOWN);
        control.seekToTotalPosition(4000);
        touch(options.getChildAt(1), MotionEvent.ACTION_UP);
        panelView(R.id.iv_fx_cancel).performClick();
        assertEquals(1, periods.size());
        assertEquals(1, activity.getVideoProcessConfig().fxFilterConfigList.size());
        assertEquals("Soul", activity.getVideoProcessConfig().fxFilterConfigList.get(0).filterName);
        assertEquals(3000, activity.getVideoProcessConfig().fxFilterConfigList.get(0).endTimeMs);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void theImageClipsPictureFollowsItsClipWhenTheClipsMove() throws InterruptedException {
        open();
        assertImageAt(2000, 5000);

        RecyclerView strip = activity.findViewById(R.id.rv_clips);
        ((RecyclerAdapter) strip.getAdapter()).onItemMove(0, 1);
        for (int i = 0; i < 200 && !VideoEditActivity.Companion.getVideoBeans().get(0).isImage(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertImageAt(0, 3000);
        assertEquals(0, activity.getVideoProcessConfig().imageTypeVideoFilterConfigList.get(0).videoBeanIndex);
    }

    private void assertImageAt(long start, long end) {
        int pictures = 0;
        for (GlFilterPeriod period : preview.getImageTypeVideoFilterList().getFilterPeriods()) {
            if (period.getFilter() instanceof ImageTypeVideoFilter) {
                pictures++;
                assertTrue(period.contains(start) && period.contains(end - 1));
                assertFalse(period.contains(start - 1) || period.contains(end));
            }
        }
        assertEquals(1, pictures);
        VideoProcessConfig.FilterConfig config = activity.getVideoProcessConfig().imageTypeVideoFilterConfigList.get(0);
        assertEquals(start, config.startTimeMs);
        assertEquals(end, config.endTimeMs);
    }
}
