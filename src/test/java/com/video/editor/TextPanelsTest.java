/*
 * Exercises the editor's text tools under Robolectric. Each test opens the editor over a generated
 * 4 s clip through the Editor rule and taps a bar entry. It then drives the popup that entry shows
 * by clicking views found by id, and checks the sticker that lands on the preview. Robolectric
 * never lays out a popup, so shownPopup and layOut measure its root at a fixed width before any
 * list row can be fetched, and layOut must run again whenever a click switches the popup's list.
 * drawn and pixelsOf render a view to a bitmap and count exact-colour pixels, which is how the
 * tests see what a sticker shows.
 */
package com.video.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.filter.more.bean.StickerFilterInfoBean;
import com.sun.net.httpserver.HttpServer;
import com.video.editor.util.HttpUtil;
import com.video.editor.adapter.FontListAdapter;
import com.video.editor.util.TypefaceResourceUtils;
import com.video.editor.view.BubbleTextView;
import com.video.editor.view.CustomPlayerControlView;
import com.video.editor.view.TextSticker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import host.ContentServer;
import okhttp3.OkHttpClient;
import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextPanelsTest {
    /**
     * The clip is generated once for the whole class into this folder, which the class rule
     * deletes after the last test; tests only read it.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;

    @Rule
    public final Editor editor = new Editor();
    /**
     * Set only by the test that needs the local font host; close stops it after each test so no
     * server is left listening for the next one.
     */
    private ContentServer server;

    @BeforeClass
    public static void makeMedia() {
        // A 4-second 320 by 180 clip, long enough for the bubble timing test to seek past its 0 to
        // 3 s span.
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 320, 180, 4, false);
    }

    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    /** The editor over a 4 s clip, with the bar's tool of that label opened. */
    private VideoEditActivity openTool(int label) {
        VideoEditActivity activity = editor.open(video);
        editor.tapBar(label);
        // The pause lets the opened panel's lists bind their rows before a test asks for a view
        // holder by position.
        Editor.idle(400);
        return activity;
    }

    /** The popup shown last, laid out on a phone's width (the host shows no popup windows). */
    private static PopupWindow shownPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails at once if the click showed no popup, rather than later with a null view during
        // layout.
        assertTrue(popup.isShowing());
        layOut(popup);
        return popup;
    }

    private static void layOut(PopupWindow popup) {
        View root = popup.getContentView().getRootView();
        // Width is exact and height is capped at 2000, so lists get room to bind their rows;
        // without this pass findViewHolderForAdapterPosition returns null for every row.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    private static View row(View popup, int list, int position) {
        // Only bound rows have a view holder, so an unbound position makes itemView throw
        // NullPointerException; callers lay the popup out first.
        return ((RecyclerView) popup.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Bitmap drawn(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    private static int pixelsOf(Bitmap shown, int color) {
        int count = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                // Compares the full ARGB value, so anti-aliased edge pixels of text do not count;
                // the callers' thresholds leave room for that.
                count += shown.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void textTypedWithAColourAndAFontReachesTheStickerOnThePreview() {
        VideoEditActivity activity = openTool(R.string.text_panel);
        // the bubble panel's "Add Label" row
        row(activity.getWindow().getDecorView(), R.id.rv_bubbletext, 0).performClick();
        PopupWindow popup = shownPopup();
        View content = popup.getContentView();
        // The row click creates the sticker before the popup is confirmed, so it is fetched now
        // and checked after confirm.
        TextSticker sticker = (TextSticker) activity.getStickerViews().get(0);

        ((EditText) content.findViewById(R.id.ed_content)).setText("Hi");
        content.findViewById(R.id.text_color).performClick();
        // The colour list only gets laid out once its tab is shown, so the popup is laid out again
        // before row 0 is read.
        layOut(popup);
        // the palette's first colour, #ff5c5c
        row(content, R.id.paint_color_list, 0).findViewById(R.id.icon).performClick();
        content.findViewById(R.id.text_font).performClick();
        layOut(popup);
        // Font row 1 must map to the PlayfairDisplay-Regular asset, as the path check below
        // asserts; the list needs the same relayout as the colours.
        row(content, R.id.paint_font_list, 1).findViewById(R.id.font_panel_view).performClick();
        // Confirm applies the text, colour and font to the sticker and dismisses the popup.
        content.findViewById(R.id.iv_confirm).performClick();

        assertFalse(popup.isShowing());
        assertEquals("Hi", sticker.getText());
        assertEquals("fonts/PlayfairDisplay-Regular.otf", sticker.getFontPath());
        // At least 51 pixels of exactly 0xffff5c5c in the rendered sticker show the colour is
        // drawn, not only stored.
        assertTrue(pixelsOf(drawn(sticker), 0xffff5c5c) > 50);
        // the colour heads the row of the colours used last, after the add button
        assertEquals(2, ((RecyclerView) content.findViewById(R.id.recent_color_list)).getAdapter().getItemCount());

        // Fills the companion's static export list; the sticker must hand over the same bitmap
        // object, with its width as the sticker width.
        activity.updateStickerExportLists();
        StickerFilterInfoBean info = VideoEditActivity.Companion.getStickerFilterInfos().get(0);
        assertSame(sticker.getBitmaps().get(0), info.bitmapList.get(0));
        assertEquals(sticker.getBitmaps().get(0).getWidth(), info.stickerViewWidth);

        // a text in row 2's font, which builtInFontPaths lists again past the six asset rows
        FontListAdapter fonts = (FontListAdapter) ((RecyclerView) content.findViewById(R.id.paint_font_list)).getAdapter();
        sticker.setFontPathFromAsset("fonts/PlayfairDisplaySC-Regular.otf");
        fonts.setCurrentTextSticker(sticker);
        // selectedPosition is private, so it is read by reflection; 2 is the earlier of the two
        // rows holding this path, not the later repeat.
        assertEquals(2, (int) ReflectionHelpers.getField(fonts, "selectedPosition"));
    }

    @Test
    public void anOverLongTextIsRefusedWithThePopupsMessage() {
        VideoEditActivity activity = openTool(R.string.editor_sticker);
        activity.findViewById(R.id.rl_addtext).performClick();
        PopupWindow popup = shownPopup();
        EditText edit = popup.getContentView().findViewById(R.id.ed_content);
        View confirm = popup.getContentView().findViewById(R.id.iv_confirm);

        // new char[61] is all NUL characters, which replace turns into 61 copies of 'a'.
        edit.setText(new String(new char[61]).replace('\0', 'a'));
        confirm.performClick();
        // Refused: the popup stays showing and the latest toast carries the popup's length
        // message.
        assertTrue(popup.isShowing());
        assertEquals("输入字符不能超过40个", ShadowToast.getTextOfLatestToast());

        // 60 characters are accepted, so the limit lies between 60 and 61.
        edit.setText(new String(new char[60]).replace('\0', 'a'));
        confirm.performClick();
        assertFalse(popup.isShowing());
        assertEquals(60, ((TextSticker) activity.getStickerViews().get(0)).getText().length());
    }

    @Test
    public void theNetFontListListsItsFontsAndAChosenOneDownloads() throws Exception {
        // Started before the editor opens, because showing the text popup already requests the
        // font list, as the error page test below also relies on.
        server = ContentServer.start();
        VideoEditActivity activity = openTool(R.string.editor_sticker);
        activity.findViewById(R.id.rl_addtext).performClick();
        PopupWindow popup = shownPopup();
        View content = popup.getContentView();
        RecyclerView fonts = content.findViewById(R.id.paint_font_list);
        content.findViewById(R.id.text_font).performClick();
        // six fonts of the app, then the two of the list
        Editor.waitFor(10, () -> fonts.getAdapter().getItemCount() == 8);
        assertEquals(8, fonts.getAdapter().getItemCount());
        File fontDir = new File(TypefaceResourceUtils.getFontDirectory(activity));
        // The fetched list is also saved as fontJson.json in the app's font directory.
        assertTrue(new File(fontDir, "fontJson.json").isFile());

        // a listed font that the server no longer holds (404): nothing saved, a failure shown
        List<String> urls = ReflectionHelpers.getField(fonts.getAdapter(), "fontUrls");
        urls.set(1, urls.get(1) + ".gone");
        layOut(popup);
        row(content, R.id.paint_font_list, 7).findViewById(R.id.font_server_view).performClick();
        Editor.waitFor(10, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Network failure, please try again", ShadowToast.getTextOfLatestToast());
        // The failed download leaves no file under the altered name.
        assertFalse(new File(fontDir, "firstcrush.ttf.gone").exists());

        layOut(popup);
        // Row 6 is the list's first font (index 0); once saved as brookes8.ttf the sticker's font
        // path becomes that file.
        row(content, R.id.paint_font_list, 6).findViewById(R.id.font_server_view).performClick();
        TextSticker sticker = (TextSticker) activity.getStickerViews().get(0);
        File font = new File(fontDir, "brookes8.ttf");
        Editor.waitFor(10, () -> font.getPath().equals(sticker.getFontPath()));
        assertEquals(font.getPath(), sticker.getFontPath());
        // The saved file must match the served file's length, so the whole body was written.
        assertEquals(new File("stubs/host/content/posterMake/fonts/brookes8.ttf").length(), font.length());
    }

    @Test
    public void anErrorPageInPlaceOfTheFontListIsNotKeptAsTheList() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back through getAddress for the
        // server property.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] page = "<html>busy</html>".getBytes();
            // A 503 status that still carries an HTML body checks that an error response's body is
            // never saved as the font list.
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        failing.start();
        System.setProperty(HttpUtil.SERVER_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            VideoEditActivity activity = openTool(R.string.editor_sticker);
            activity.findViewById(R.id.rl_addtext).performClick();
            OkHttpClient client = ReflectionHelpers.getStaticField(HttpUtil.class, "client");
            // Waits until the app's OkHttp dispatcher has no running calls, so the list request
            // has finished before the file check.
            Editor.waitFor(0, () -> client.dispatcher().runningCallsCount() == 0);
            assertFalse(new File(TypefaceResourceUtils.getFontDirectory(activity), "fontJson.json").exists());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void aBubbleTakesTheTextTypedInItsPopup() {
        VideoEditActivity activity = openTool(R.string.text_panel);
        // Row 1's sticker image adds a bubble, unlike row 0 which adds a plain label.
        row(activity.getWindow().getDecorView(), R.id.rv_bubbletext, 1).findViewById(R.id.iv_sticker).performClick();
        PopupWindow popup = shownPopup();
        BubbleTextView bubble = (BubbleTextView) activity.getStickerViews().get(0);
        // Before typing, the bubble's bitmap holds no pure white pixel, so the later count comes
        // from the typed text.
        assertEquals(0, pixelsOf(bubble.getBitmaps().get(0), 0xffffffff));

        ((EditText) popup.getContentView().findViewById(R.id.ed_content)).setText("Yo");
        popup.getContentView().findViewById(R.id.iv_confirm).performClick();

        assertFalse(popup.isShowing());
        assertEquals("Yo", bubble.getmStr());
        // its white text in the bubble
        assertTrue(pixelsOf(bubble.getBitmaps().get(0), 0xffffffff) > 20);

        // The panel's own confirm closes the whole panel container.
        activity.findViewById(R.id.iv_bubbletext_confirm).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.panel_container).getVisibility());
    }

    @Test
    public void afterOkABubbleShowsOnlyInItsTime() {
        VideoEditActivity activity = openTool(R.string.text_panel);
        row(activity.getWindow().getDecorView(), R.id.rv_bubbletext, 1).findViewById(R.id.iv_sticker).performClick();
        // Confirming without typing still leaves the bubble on the preview.
        shownPopup().getContentView().findViewById(R.id.iv_confirm).performClick();
        BubbleTextView bubble = (BubbleTextView) activity.getStickerViews().get(0);
        activity.findViewById(R.id.iv_bubbletext_confirm).performClick();

        // timed 0 to 3 s from the playhead
        ((CustomPlayerControlView) activity.findViewById(R.id.player_control_view)).seekToTotalPosition(3500);
        // At 3.5 s the playhead is outside the bubble's 0 to 3 s span, so it must draw nothing.
        Bitmap shown = drawn(bubble);
        // Every pixel must equal 0, fully transparent: width times height of them.
        assertEquals(shown.getWidth() * shown.getHeight(), pixelsOf(shown, 0));
    }
}
