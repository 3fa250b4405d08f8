/*
 * Exercises the image selector adapters inside a plain Activity. Each test builds a three-column
 * RecyclerView grid or a ViewPager, taps items with performClick, and advances the main looper by
 * 100 ms after each step so posted work and toasts land. setUp creates two real 32x32 PNGs and one
 * path with no file behind it. The tests check selection reports, the selection mask, pick limits,
 * refusal of missing or unsupported files, and picking again after a deselect.
 */
package com.lanbetec.imageselector.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetec.imageselector.R;
import com.lanbetec.imageselector.entry.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import testutil.MediaFiles;

@RunWith(RobolectricTestRunner.class)
public class SelectorAdaptersTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Activity activity;
    private ArrayList<Image> images;
    /**
     * The last arguments a listener received, stored as the image followed by a count or position.
     */
    private Object[] reported;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // The third entry points to a file that is never created.
        images = new ArrayList<>(Arrays.asList(
                new Image(MediaFiles.image(dir.getRoot(), "a.png", 32, 32).getPath(), 0),
                new Image(MediaFiles.image(dir.getRoot(), "b.png", 32, 32).getPath(), 0),
                new Image(dir.getRoot() + "/gone.png", 0)));
    }

    private <T extends ViewGroup> T show(T view) {
        activity.setContentView(view);
        settle();
        return view;
    }

    private void settle() {
        // idleFor, unlike idle, also runs messages posted with a delay of up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView grid(RecyclerView.Adapter<?> adapter) {
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 3));
        grid.setAdapter(adapter);
        return show(grid);
    }

    private void tap(RecyclerView grid, int position) {
        // Needs a bound holder at that position, so the grid must already have been laid out by
        // show().
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private int mask(RecyclerView grid, int position) {
        // Visibility of the item's iv_masking view, which the tests treat as the selected marker.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_masking).getVisibility();
    }

    @Test
    public void localImageAdapterReportsTheTappedImageAndMarksOnlyItsRow() {
        LocalImageAdapter adapter = new LocalImageAdapter(activity, 3, false);
        adapter.setOnImageSelectListener((image, selected, count) -> reported = new Object[]{image, count});
        adapter.setImages(images);
        RecyclerView grid = grid(adapter);

        tap(grid, 1);
        assertSame(images.get(1), reported[0]);
        assertEquals(1, reported[1]);
        assertEquals(View.GONE, mask(grid, 0));
        assertEquals(View.VISIBLE, mask(grid, 1));
        assertEquals(View.GONE, mask(grid, 2));

        // A second tap moves the single mark to row 0, and setSelectedPosition(2) moves it again
        // from code.
        tap(grid, 0);
        assertEquals(View.GONE, mask(grid, 1));
        adapter.setSelectedPosition(2);
        settle();
        assertEquals(View.GONE, mask(grid, 0));
        assertEquals(View.VISIBLE, mask(grid, 2));
    }

    @Test
    public void videoGridsTakeAnUpperCaseMp4AgainAfterADeselectAndRefuseASoundOnlyOne() throws Exception {
        File clip = MediaFiles.video(dir.getRoot(), "CLIP.MP4", 64, 48, 1, false);
        File blank = new File(activity.getExternalFilesDir(null), "emptyVideo");
        blank.mkdirs();
        MediaFiles.video(blank, "empty.mp4", 64, 48, 1, false);
        // An upper-case .MP4 video and a voice.mp4 that holds only a tone, each given a duration
        // of 1000.
        ArrayList<Image> media = new ArrayList<>(Arrays.asList(new Image(clip.getPath(), 1000),
                new Image(MediaFiles.tone(dir.getRoot(), "voice.mp4", 1).getPath(), 1000)));
        VideoAdapter videos = new VideoAdapter(activity, -1, false);
        videos.setImages(media);
        RecyclerView grid = grid(videos);
        tap(grid, 1);
        // The audio-only file is refused with this toast.
        assertEquals("This video format is not supported for now", ShadowToast.getTextOfLatestToast());
        tap(grid, 0);
        // After unselectItem the same clip must be selectable again, ending up in selectedImages
        // exactly once.
        videos.unselectItem(0);
        tap(grid, 0);
        assertEquals(Arrays.asList(media.get(0)), videos.selectedImages);

        ImageVideoAdapter all = new ImageVideoAdapter(activity, -1, false);
        all.setImages(new ArrayList<>(Arrays.asList(new Image(clip.getPath(), 1000))));
        grid = grid(all);
        // The mixed adapter shows a length label on a video item.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_length).getVisibility());
        tap(grid, 0);
        all.deselectImage(0);
        tap(grid, 0);
        assertEquals(1, all.selectedImages.size());
    }

    @Test
    public void imageAdapterRefusesAPickPastItsLimitAndAMissingFile() {
        // Built with 1 as its limit: the second pick is refused with a toast and gets no mask.
        ImageAdapter adapter = new ImageAdapter(activity, images, 1, (image, selected, count) -> reported = new Object[]{image, count});
        RecyclerView grid = grid(adapter);

        tap(grid, 0);
        assertSame(images.get(0), reported[0]);
        tap(grid, 1);
        assertEquals("Already selected 1 videos", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mask(grid, 1));

        // gone.png has no file behind it, so the tap is refused and the selection stays the first
        // image alone.
        tap(grid, 2);
        assertEquals("File not found or invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(images.get(0)), adapter.getSelectedImages());
    }

    @Test
    public void imagePagerAdapterReportsTheTappedPage() {
        ViewPager pager = new ViewPager(activity);
        ImagePagerAdapter adapter = new ImagePagerAdapter(activity, images);
        adapter.setOnItemClickListener((position, image) -> reported = new Object[]{image, position});
        pager.setAdapter(adapter);
        show(pager);
        pager.setCurrentItem(1, false);
        settle();

        // ViewPager keeps neighbouring pages as children; the page whose left edge equals the
        // scroll offset is the one on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                page.performClick();
            }
        }
        assertSame(images.get(1), reported[0]);
        assertEquals(1, reported[1]);
    }
}
