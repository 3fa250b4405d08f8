/*
 * Tests the transitions panel over a 2 s video followed by an image, opened either from a clip's
 * add-transition button on the strip or from the bar. tapOption scrolls the options list so the
 * row is bound before clicking it. Results are read in three places: the player view's private
 * transitionFilterList by reflection, the activity's VideoProcessConfig export list, and the first
 * clip bean's transition icon. A later choice must replace an earlier one, and a prime option
 * while unpaid must only start PrimeActivity.
 */
package com.video.editor;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.filter.more.filter.GlFilter;
import com.util.egl.GlFilterList;
import com.util.egl.GlFilterPeriod;
import com.util.egl.VideoProcessConfig;
import com.video.editor.view.PrimeActivity;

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
import java.util.ArrayList;
import java.util.List;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transitions panel over an editor holding a 2 s video and an image (2 s to 5 s): one cut, at 2 s. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TransitionPanelTest {
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File image;

    @Rule
    public final Editor editor = new Editor();
    private VideoEditActivity activity;

    @BeforeClass
    public static void makeMedia() {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 320, 180, 2, false);
        image = MediaFiles.image(MEDIA.getRoot(), "photo.png", 64, 48);
    }

    private void open() {
        activity = editor.open(video, image);
        Editor.idle();
    }

    private void tapOption(int position) {
        // Scrolling first binds the row, since only bound rows have a view holder; idling lets
        // that layout and then the click's work finish.
        RecyclerView options = (RecyclerView) editor.panelView(R.id.rv_transition);
        options.scrollToPosition(position);
        Editor.idle();
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
        Editor.idle();
    }

    /** The preview's transition periods, less the plain one that clearTransitions keeps under them. */
    private List<GlFilterPeriod> transitionsOnPreview() {
        GlFilterList list = ReflectionHelpers.getField(activity.findViewById(R.id.player_view), "transitionFilterList");
        List<GlFilterPeriod> transitions = new ArrayList<>();
        for (GlFilterPeriod period : list.getFilterPeriods()) {
            // An exact class compare keeps only subclasses of GlFilter; instanceof would also keep
            // the plain base period.
            if (period.getFilter().getClass() != GlFilter.class) {
                transitions.add(period);
            }
        }
        return transitions;
    }

    @Test
    public void aTransitionChosenFromTheStripSpansTheCutOnThePreviewAndInTheExport() {
        open();
        RecyclerView strip = activity.findViewById(R.id.rv_clips);
        // Clip 0's add button opens the options for the cut after clip 0, at 2000 ms.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_add_transition).performClick();
        tapOption(1);
        // another choice takes the place of the first
        tapOption(3);

        List<GlFilterPeriod> periods = transitionsOnPreview();
        assertEquals(1, periods.size());
        // The span is half-open, 1500 to 2500: 500 ms either side of the 2000 ms cut, so 2499 is
        // inside and 2500 is not.
        assertTrue(periods.get(0).contains(1500) && periods.get(0).contains(2499));
        assertFalse(periods.get(0).contains(1499) || periods.get(0).contains(2500));
        // The export gets the same span, with endTimeMs 2500 as its exclusive end.
        List<VideoProcessConfig.FilterConfig> configs = activity.getVideoProcessConfig().transitionFilterConfigList;
        assertEquals(1, configs.size());
        assertEquals("Slide", configs.get(0).filterName);
        assertEquals(1500, configs.get(0).startTimeMs);
        assertEquals(2500, configs.get(0).endTimeMs);
        assertEquals(R.drawable.transition_slide, VideoEditActivity.Companion.getVideoBeans().get(0).getTransitionIcon());
    }

    @Test
    public void aPrimeTransitionWhileUnpaidOpensThePrimeScreenAndAppliesNothing() {
        open();
        editor.tapBar(R.string.transition_panel);
        // Option 5 is a prime option; the loop below then checks the free rows 0 to 4.
        tapOption(5);

        // back along the list: no free transition shows the prime mark of a row it showed before
        RecyclerView options = (RecyclerView) editor.panelView(R.id.rv_transition);
        options.scrollToPosition(0);
        Editor.idle();
        for (int i = 0; i < 5; i++) {
            RecyclerView.ViewHolder row = options.findViewHolderForAdapterPosition(i);
            // A null row is simply not bound; a bound free row, possibly a recycled view, must
            // have its prime mark reset to GONE.
            assertTrue(row == null || row.itemView.findViewById(R.id.iv_prime).getVisibility() == View.GONE);
        }

        // Nothing is applied: the only effect is the PrimeActivity intent, while the preview, the
        // export list and the icon (0) stay empty.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrimeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(transitionsOnPreview().isEmpty());
        assertTrue(activity.getVideoProcessConfig().transitionFilterConfigList.isEmpty());
        assertEquals(0, VideoEditActivity.Companion.getVideoBeans().get(0).getTransitionIcon());
    }
}
