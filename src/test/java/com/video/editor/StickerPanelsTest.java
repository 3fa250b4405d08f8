/*
 * Tests of the editor's sticker tools over a 4 s clip: the built-in picker pages, the timeline
 * whose handles set each sticker's start and end, packs downloaded from a local ContentServer, and
 * the pages kept across a rotation. Before each test the pack zip and unzip folders are deleted,
 * so every pack starts undownloaded, and any server a test started is stopped afterwards.
 * openPicker opens the sticker timeline from the bar and then its picker. page selects a ViewPager
 * position and finds that child fragment by the tag a FragmentPagerAdapter gives it. Stickers are
 * added with StickerFragment.deliverBitmaps plus the confirm button, and results are read from the
 * activity's static lists.
 */
package com.video.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.filter.more.bean.StickerFilterInfoBean;
import com.video.editor.adapter.NetStickerListAdapter;
import com.video.editor.adapter.ProgressRvAdapter;
import com.video.editor.adapter.StickerListAdapter;
import com.video.editor.fragment.NetStickerPagerFragment;
import com.video.editor.fragment.StickerFragment;
import com.video.editor.util.DisplayUtil;
import com.video.editor.util.ExtractFrameWorkThread;
import com.video.editor.util.HttpUtil;
import com.video.editor.view.BaseImageView;
import com.video.editor.view.CustomPlayerControlView;
import com.video.editor.view.MPlayerView;
import com.video.editor.view.ProgressRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.ContentServer;
import okhttp3.OkHttpClient;
import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelsTest {
    /**
     * Shared by all tests, so the clip is made only once in makeMedia.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;

    @Rule
    public final Editor editor = new Editor();
    /**
     * Set only by tests that start a server; null otherwise, which close checks.
     */
    private ContentServer server;

    @BeforeClass
    public static void makeMedia() {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 320, 180, 4, false);
    }

    @Before
    public void noPacksYet() {
        // Without this, a pack unzipped by an earlier test would already show as downloaded.
        FileUtils.delete(NetStickerPagerFragment.zipDir);
        FileUtils.delete(NetStickerPagerFragment.unzipDir);
    }

    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    /** The editor over a 4 s clip, its sticker timeline opened from the bar, then its picker. */
    private VideoEditActivity openPicker() {
        VideoEditActivity activity = editor.open(video);
        editor.tapBar(R.string.editor_sticker);
        Editor.idle(400);
        // The timeline's add button opens the picker.
        activity.findViewById(R.id.rl_addsticker).performClick();
        Editor.idle(100);
        return activity;
    }

    private android.support.v4.app.Fragment page(VideoEditActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.vp)).setCurrentItem(position);
        Editor.idle(100);
        // The tag follows FragmentPagerAdapter's "android:switcher:" + pager id + ":" + position
        // naming. A page not yet created gives null, so the position is selected and the looper
        // run first.
        return editor.fragment(StickerFragment.class).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + position);
    }

    @Test
    public void aBuiltInStickerLandsOnThePreviewAndInTheExportList() {
        VideoEditActivity activity = openPicker();
        // Page 0's root view is the grid itself, with 20 stickers.
        RecyclerView grid = (RecyclerView) page(activity, 0).getView();
        assertEquals(20, grid.getAdapter().getItemCount());
        // a tap: the integrity check keeps the sticker back
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_sticker).performClick();
        assertTrue(activity.getStickerViews().isEmpty());

        Bitmap emoji = StickerListAdapter.loadBitmap(activity, "sticker/emojis/1.png.png");
        ((CustomPlayerControlView) activity.findViewById(R.id.player_control_view)).seekToTotalPosition(1000);
        // The same hand-on a tap would make: one still bitmap, with false for not animated, placed
        // at the 1000 ms playhead.
        editor.fragment(StickerFragment.class).deliverBitmaps(Collections.singletonList(emoji), false);
        activity.findViewById(R.id.iv_sticker_confirm).performClick();
        Editor.idle(100);

        ViewGroup preview = ((MPlayerView) activity.findViewById(R.id.player_view)).getContainerLayout();
        // The sticker just added is the preview container's last child.
        BaseImageView sticker = (BaseImageView) preview.getChildAt(preview.getChildCount() - 1);
        // Draws the sticker at its own size and compares the centre pixel with the source bitmap's
        // pixel at (48, 48).
        Bitmap shown = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(shown));
        assertEquals(emoji.getPixel(48, 48), shown.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2));

        assertEquals(1, VideoEditActivity.Companion.getStickerRenderBeans().size());
        assertEquals(1, VideoEditActivity.Companion.getStickerFilterInfos().size());
        // as the export takes it, on the preview as it is then
        activity.updateStickerExportLists();
        StickerFilterInfoBean info = VideoEditActivity.Companion.getStickerFilterInfos().get(0);
        assertSame(emoji, info.bitmapList.get(0));
        assertFalse(info.isGif);
        assertEquals(1000, info.startTimeMs);
        // Start is the 1000 ms playhead; end is the clip's 4000 ms end.
        assertEquals(4000, info.endTimeMs);
        assertEquals(96, info.stickerViewWidth);
        // The sticker sits centred in the preview: a 320 px wide preview would give (320 - 96) / 2
        // = 112 px.
        assertEquals((preview.getWidth() - 96) / 2, info.leftBottomX);
        assertEquals((preview.getHeight() - 96) / 2, info.leftBottomY);
    }

    @Test
    public void aStillStickerTappedAfterTheGridHasScrolledIsTheTappedOne() {
        VideoEditActivity activity = openPicker();
        RecyclerView grid = (RecyclerView) page(activity, 1).getView();
        List<Bitmap> handed = new ArrayList<>();
        // what the adapter hands on (to the page, whose integrity check then keeps it back)
        ((StickerListAdapter) grid.getAdapter()).setOnStickerListItemClickListener((bitmaps, gif) -> handed.addAll(bitmaps));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_sticker).performClick();
        Editor.idle(100);
        // Scrolling rebinds the cells, so the second tap checks that position 17 hands on its own
        // bitmap and not one left from an earlier bind.
        grid.scrollToPosition(19);
        Editor.idle(100);
        grid.findViewHolderForAdapterPosition(17).itemView.findViewById(R.id.iv_sticker).performClick();

        assertEquals(2, handed.size());
        assertTrue(StickerListAdapter.loadBitmap(activity, "sticker/A/C03.png").sameAs(handed.get(1)));
        // each cell decoded on its first bind only, however often the taps rebind the grid
        assertEquals(20, ((List<?>) ReflectionHelpers.getField(grid.getAdapter(), "bitmaps")).size());
        // another group shows no mark of this one's pick
        ((StickerListAdapter) grid.getAdapter()).selectGroup(0);
        Editor.idle(100);
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(17).itemView.findViewById(R.id.iv_sticker_select).getVisibility());
    }

    /**
     * A press at x, moves to x + dx/2 and x + dx, and a lift at x + dx, all at height y; with dx 0
     * it is a tap.
     */
    private static void drag(View view, float x, float y, float dx) {
        Editor.drag(view, y, x, x + dx / 2, x + dx, x + dx);
        Editor.idle(50);
    }

    @Test
    public void draggingAStickersHandlesSetsItsStartAndEndTimes() {
        VideoEditActivity activity = openPicker();
        editor.fragment(StickerFragment.class).deliverBitmaps(Collections.singletonList(StickerListAdapter.loadBitmap(activity, "sticker/A/A01.png")), false);
        activity.findViewById(R.id.iv_sticker_confirm).performClick();
        Editor.idle(400);

        ProgressRecyclerView timeline = activity.findViewById(R.id.rv_sticker_trim);
        BaseImageView sticker = activity.getStickerViews().get(0);
        float handles = DisplayUtil.dipToPx(80);
        float second = DisplayUtil.dipToPx(20);
        // 8 dp outside the panel's left edge grabs the left handle; moving it 20 dp right must
        // give a 1000 ms start.
        drag(timeline, timeline.getScrollPanelLeft() - DisplayUtil.dipToPx(8), handles, second);
        assertEquals(1000, sticker.startTime);
        // The right handle is grabbed 8 dp past the panel's right edge and moved 20 dp left, which
        // must give a 2000 ms end.
        drag(timeline, timeline.getScrollPanelRight() + DisplayUtil.dipToPx(8), handles, -second);
        assertEquals(2000, sticker.endTime);

        // the timeline's confirm, behind the integrity check
        activity.onConfirm();
        assertEquals(1000, VideoEditActivity.Companion.getStickerFilterInfos().get(0).startTimeMs);
        assertEquals(2000, VideoEditActivity.Companion.getStickerFilterInfos().get(0).endTimeMs);

        // the strip built afresh with no border: a row not yet given its frame shows none
        ProgressRvAdapter thumbs = (ProgressRvAdapter) timeline.getAdapter();
        thumbs.setShowBorder(false);
        thumbs.clearInfos();
        thumbs.notifyDataSetChanged();
        // A measure and layout at the same size bind the rows at once, without running the main
        // looper.
        timeline.measure(View.MeasureSpec.makeMeasureSpec(timeline.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(timeline.getHeight(), View.MeasureSpec.EXACTLY));
        timeline.layout(timeline.getLeft(), timeline.getTop(), timeline.getRight(), timeline.getBottom());
        assertNull(((ImageView) timeline.getChildAt(0).findViewById(R.id.thumb)).getDrawable());
    }

    /** The picker's sticker A01 added count times at the playhead, confirmed; the sticker timeline. */
    private ProgressRecyclerView addStickers(VideoEditActivity activity, int count) {
        // Every call adds another copy of A01 at the same playhead, so the stickers fully overlap;
        // a single confirm then places them all.
        for (int i = 0; i < count; i++) {
            editor.fragment(StickerFragment.class).deliverBitmaps(Collections.singletonList(StickerListAdapter.loadBitmap(activity, "sticker/A/A01.png")), false);
        }
        activity.findViewById(R.id.iv_sticker_confirm).performClick();
        Editor.idle(400);
        return activity.findViewById(R.id.rv_sticker_trim);
    }

    @Test
    public void tapsOnOverlappingStickersStepThroughThem() {
        VideoEditActivity activity = openPicker();
        ProgressRecyclerView timeline = addStickers(activity, 3);
        // the third is on top; each tap hands the next one down the top
        for (int next : new int[]{1, 0}) {
            // 10 dp inside the top bubble and 45 dp down, where all three overlap.
            float x = timeline.bubbleHandles.get(2).getLeft() + DisplayUtil.dipToPx(10);
            drag(timeline, x, DisplayUtil.dipToPx(45), 0);
            assertTrue(timeline.bubbleHandles.get(2).isInControl());
            // The top bubble stays at index 2 while the sticker it holds steps from the third to
            // the second to the first.
            assertSame(activity.getStickerViews().get(next), timeline.bubbleHandles.get(2).getBaseImageView());
        }
    }

    @Test
    public void onlyALongPressOrAShownHandleMovesThePanel() {
        VideoEditActivity activity = openPicker();
        ProgressRecyclerView timeline = addStickers(activity, 1);
        BaseImageView sticker = activity.getStickerViews().get(0);
        float y = DisplayUtil.dipToPx(80);
        float middle = (timeline.getScrollPanelLeft() + timeline.getScrollPanelRight()) / 2f;
        int start = sticker.startTime;
        // A tap, a 500 ms pause, then a drag: a plain press in the panel's middle is not a long
        // press, so the start must not change.
        drag(timeline, middle, y, 0);
        Editor.idle(500);
        drag(timeline, middle, y, DisplayUtil.dipToPx(20));
        assertEquals(start, sticker.startTime);

        // a tap on the left handle, then the sticker deleted: its panel hides
        int left = timeline.getScrollPanelLeft();
        // The tap shows the left handle; after the sticker is removed, the same drag must leave
        // the panel where it was.
        drag(timeline, left - DisplayUtil.dipToPx(8), y, 0);
        activity.removeSticker(sticker);
        drag(timeline, left - DisplayUtil.dipToPx(8), y, DisplayUtil.dipToPx(20));
        assertEquals(left, timeline.getScrollPanelLeft());
    }

    @Test
    public void afterARotationThePickersPagesKeepTheirStickers() {
        // An existing dyn2 folder makes that pack count as downloaded.
        new File(NetStickerPagerFragment.unzipDir, "dyn2").mkdirs();
        VideoEditActivity activity = openPicker();
        int dynamic = ((RecyclerView) page(activity, 2).getView()).getAdapter().getItemCount();
        // Visits page 4, so it exists and is restored with the activity.
        page(activity, 4);
        ActivityController<VideoEditActivity> controller = ReflectionHelpers.getField(editor, "controller");
        // The Editor rule's own controller recreates the activity; the field is set again so the
        // later helper calls act on the new instance.
        activity = editor.activity = controller.recreate().get();
        Editor.idle(100);

        assertEquals(dynamic, ((RecyclerView) page(activity, 2).getView()).getAdapter().getItemCount());
        // dyn3 (not dyn2, which is on disk) is still to be downloaded
        assertEquals(View.VISIBLE, page(activity, 4).getView().findViewById(R.id.rl_download).getVisibility());
        // a new picker (the editor starts its panels afresh) shows its own pages
        editor.tapBar(R.string.editor_sticker);
        activity.findViewById(R.id.rl_addsticker).performClick();
        Editor.idle(100);
        StickerFragment picker = ReflectionHelpers.getField(activity, "stickerFragment");
        // A ViewPager keeps one page on each side of the current one by default, so a fresh picker
        // at position 0 holds pages 0 and 1.
        assertEquals(2, ((ViewPager) picker.getView().findViewById(R.id.vp)).getChildCount());
    }

    @Test
    public void aPackFromTheServerUnzipsAndListsItsStickers() throws Exception {
        server = ContentServer.start();
        VideoEditActivity activity = openPicker();
        android.support.v4.app.Fragment net = page(activity, 3);
        View page = net.getView();
        RecyclerView grid = page.findViewById(R.id.rv_net_sticker);
        // The grid stays hidden until the pack has been downloaded.
        assertEquals(View.GONE, grid.getVisibility());
        page.findViewById(R.id.rl_download_button).performClick();
        Editor.waitFor(10, () -> grid.getVisibility() == View.VISIBLE);
        Editor.idle(100);

        assertEquals(View.GONE, page.findViewById(R.id.rl_download).getVisibility());
        assertEquals("100%", ((TextView) page.findViewById(R.id.tv_download)).getText().toString());
        // Page 3's pack unzips into dyn2 as four files.
        assertEquals(4, new File(NetStickerPagerFragment.unzipDir, "dyn2").list().length);
        assertEquals(4, grid.getAdapter().getItemCount());
        // each animated sticker shows all its 3 frames
        assertEquals(12, ((NetStickerListAdapter) grid.getAdapter()).bitmapList.size());
        // Hides and shows the page synchronously; the grid must stay visible afterwards.
        net.getFragmentManager().beginTransaction().hide(net).commitNow();
        net.getFragmentManager().beginTransaction().show(net).commitNow();
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void aPackTheServerLacksIsNotSavedAsItsZip() throws Exception {
        server = ContentServer.start();
        // Appends a path the server lacks, so the download gets an error response and not a zip.
        System.setProperty(HttpUtil.SERVER_PROPERTY, System.getProperty(HttpUtil.SERVER_PROPERTY) + "/none");
        page(openPicker(), 3).getView().findViewById(R.id.rl_download_button).performClick();
        OkHttpClient client = ReflectionHelpers.getStaticField(HttpUtil.class, "client");
        // Waits until the HTTP client has no call running, then lets the posted callbacks run.
        Editor.waitFor(0, () -> client.dispatcher().runningCallsCount() == 0);
        Editor.idle(500);

        // The failed response must leave no dyn2.zip behind.
        assertFalse(new File(NetStickerPagerFragment.zipDir, "dyn2.zip").exists());
    }

    @Test
    public void theTimelinesCancelClosesIt() {
        VideoEditActivity activity = editor.open(video);
        editor.tapBar(R.string.editor_sticker);
        activity.findViewById(R.id.iv_sticker_edit_cancel).performClick();
        // Cancel returns to the edit layout and hides the panel container.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.panel_container).getVisibility());
    }

    @Test
    public void theTimelineShownAgainAtOnceHasEachThumbOnce() throws Exception {
        VideoEditActivity activity = editor.open(video);
        // the bar's Sticker, "+ Sticker", then the picker's cancel: back before its thumbs are taken
        ((ViewGroup) activity.findViewById(R.id.ll_bottom_bar)).getChildAt(7).performClick();
        activity.findViewById(R.id.rl_addsticker).performClick();
        activity.findViewById(R.id.iv_sticker_cancel).performClick();
        Editor.idle(400);
        // Waits until no frame-extraction thread is alive, so all of its work has been posted; the
        // idle then delivers it.
        Editor.waitFor(0, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ExtractFrameWorkThread));
        Editor.idle();

        RecyclerView.Adapter thumbs = ((RecyclerView) activity.findViewById(R.id.rv_sticker_trim)).getAdapter();
        // Reads the adapter's private list: 2 thumbs for the clip, and twice that number if the
        // frames had been taken twice.
        assertEquals(2, ReflectionHelpers.<List<?>>getField(thumbs, "videoInfos").size());
    }

    @Test
    public void aStillPackDecodesEachStickerOnceHoweverOftenItsGridRebinds() throws Exception {
        server = ContentServer.start();
        // Page 5 holds a still pack.
        View page = page(openPicker(), 5).getView();
        RecyclerView grid = page.findViewById(R.id.rv_net_sticker);
        page.findViewById(R.id.rl_download_button).performClick();
        Editor.waitFor(10, () -> grid.getVisibility() == View.VISIBLE);
        Editor.idle(100);
        // a tap rebinds the whole grid
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_sticker).performClick();
        Editor.idle(100);
        // Six bitmaps, one per sticker, even after the tap has rebound the whole grid.
        assertEquals(6, ((NetStickerListAdapter) grid.getAdapter()).bitmapList.size());
    }

    @Test
    public void aFailedDownloadLeavesTheDownloadPanel() throws Exception {
        server = ContentServer.start();
        // Started and stopped at once, so nothing listens at the server's address and the request
        // fails.
        server.stop();
        VideoEditActivity activity = openPicker();
        View page = page(activity, 4).getView();
        page.findViewById(R.id.rl_download_button).performClick();
        // until the request has failed
        OkHttpClient client = ReflectionHelpers.getStaticField(HttpUtil.class, "client");
        Editor.waitFor(0, () -> client.dispatcher().runningCallsCount() == 0);
        Editor.idle(500);

        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_download).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rv_net_sticker).getVisibility());
        // The failed download leaves no dyn3 folder, so page 4's pack still counts as
        // undownloaded.
        assertFalse(new File(NetStickerPagerFragment.unzipDir, "dyn3").exists());
    }
}
