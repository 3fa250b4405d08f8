/*
 * Drives ManageStickerActivity under Robolectric, with sticker pack folders created in
 * DemoConstants.getStickerDirPath() and unlock flags written to the default SharedPreferences.
 * setUp makes AsyncTasks run on the calling thread, so loading the packs completes inside setup().
 * The helpers idle the main looper after launching and after each tap, so posted work has run
 * before the asserts. The tests check list size, which folders survive a delete, which flags turn
 * false, the empty view, and that destroying the screen mid-load dismisses its loading dialog.
 */
package com.camera.function.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.camera.function.main.shader.hardcode.DemoConstants;
import com.camera.s9.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageStickerActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runnable::run executes each task at once on the test thread; the last test swaps in a
        // list that never runs them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static File pack(String name) throws Exception {
        File dir = new File(DemoConstants.getStickerDirPath(), name);
        // assertTrue on mkdirs requires that the folder not exist yet; each folder gets one empty
        // 1.png.
        assertTrue(dir.mkdirs());
        new FileOutputStream(new File(dir, "1.png")).close();
        return dir;
    }

    private static ManageStickerActivity open() {
        ManageStickerActivity activity = Robolectric.buildActivity(ManageStickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the sticker at the position and confirms the delete dialog. */
    private static void delete(ManageStickerActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        // The list is measured and laid out by hand at 480x800 so that view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must have opened an AlertDialog; its positive button confirms the delete.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoPacksListTwoItemsAndDeletingOneRemovesItsFolderAndRelocksIt() throws Exception {
        File scenes = pack("scenes_1");
        File sticker = pack("sticker_3");
        // unlock_sticker_2 is set although the folder is sticker_3. It must survive deleting
        // scenes_1, while unlock_scenes_1 must turn false.
        prefs.edit().putBoolean("unlock_scenes_1", true).putBoolean("unlock_sticker_2", true).apply();

        ManageStickerActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Reads the activity's private stickerNames list to find the row of scenes_1 without
        // depending on listing order.
        List<String> names = ReflectionHelpers.getField(activity, "stickerNames");
        delete(activity, names.indexOf("scenes_1"));

        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(scenes.exists());
        assertTrue(sticker.exists());
        // The default of true makes a removed key fail as well; only an explicit false passes.
        assertFalse(prefs.getBoolean("unlock_scenes_1", true));
        assertTrue(prefs.getBoolean("unlock_sticker_2", false));
    }

    @Test
    public void deletingTheLastPackRelocksTheNumberBeforeItAndShowsTheEmptyView() throws Exception {
        File sticker = pack("sticker_3");
        prefs.edit().putBoolean("unlock_sticker_2", true).putBoolean("unlock_sticker_3", true).apply();

        ManageStickerActivity activity = open();
        delete(activity, 0);

        assertFalse(sticker.exists());
        // Deleting sticker_3 clears unlock_sticker_2 while unlock_sticker_3 stays true.
        assertFalse(prefs.getBoolean("unlock_sticker_2", true));
        assertTrue(prefs.getBoolean("unlock_sticker_3", false));
        assertEquals(View.GONE, activity.findViewById(R.id.sticker_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void leavingWhileThePacksStillLoadClosesTheLoadingDialog() {
        // Queued tasks go into a list that is never run, so the loading dialog is still showing
        // when destroy() is called.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        ActivityController<ManageStickerActivity> screen = Robolectric.buildActivity(ManageStickerActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.destroy();
        assertFalse(loading.isShowing());
    }
}
