/*
 * Robolectric tests drive the media picker over a temporary folder that holds one video in Camera
 * and one image in Pictures, registered as the device's media store. Setup grants read permission,
 * starts the activity, finds its video and all-media pages by fragment tag, and waits until both
 * adapters have items. Each test then clicks tabs, cells or folder rows, runs the main looper with
 * settle, and checks counts, labels, selection marks, toasts or the intent that opens the editor.
 * The cell helper finds a file's row by matching paths in the page's image list.
 */
package com.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanbetec.imageselector.entry.Image;
import com.lanbetec.imageselector.fragment.ImageSelectorPagerFragment;
import com.lanbetec.imageselector.fragment.VideoSelectorPagerFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import host.MediaStoreProvider;
import testutil.Editor;
import testutil.MediaFiles;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File video;
    private File picture;
    private MediaPickerActivity activity;
    private VideoSelectorPagerFragment videoPage;
    private ImageSelectorPagerFragment allPage;

    @Before
    public void startPicker() throws Exception {
        // The 2 here is the clip's length, which the first test reads back as the label "00:02".
        video = MediaFiles.video(dir.newFolder("Camera"), "clip.mp4", 160, 120, 2, false);
        picture = MediaFiles.image(dir.newFolder("Pictures"), "photo.png", 64, 48);
        // Registered before the activity starts, so its first load already sees both files.
        MediaStoreProvider.register(dir.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(MediaPickerActivity.class);
        // These tags must match the ones the activity gives its pages; with a mismatch the pages
        // are null and the wait below fails in setup.
        videoPage = (VideoSelectorPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("videos");
        allPage = (ImageSelectorPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("all");
        // the folders load on another thread, then show on the main one
        Editor.waitFor(100, () -> videoPage.adapter.getItemCount() > 0 && allPage.adapter.getItemCount() > 0);
    }

    /**
     * Runs the tasks posted to the main looper over 100 ms of clock time, so the work a click
     * posts is done before the asserts.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the row at the position where the file's path is listed.
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the file must
     * be on screen.
     */
    private View cell(RecyclerView grid, ArrayList<Image> images, File file) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getPath().equals(file.getPath())) {
                return grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(file + " not listed");
    }

    @Test
    public void listsTheVideosThenAllMediaThenOneFolder() {
        RecyclerView videos = videoPage.getView().findViewById(R.id.rv_image);
        assertEquals(1, videos.getAdapter().getItemCount());
        assertEquals("00:02", ((TextView) videos.getChildAt(0).findViewById(R.id.video_length)).getText().toString());

        activity.findViewById(R.id.tab_all).performClick();
        settle();
        RecyclerView all = allPage.getView().findViewById(R.id.rv_image);
        assertTrue(all.isShown());
        assertEquals(2, all.getAdapter().getItemCount());

        activity.findViewById(R.id.folder_button).performClick();
        settle();
        RecyclerView folders = activity.findViewById(R.id.folder_list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getChildCount(); i++) {
            names.add(((TextView) folders.getChildAt(i).findViewById(R.id.tv_folder_name)).getText().toString());
        }
        // Three names are the all-videos entry plus Camera and Pictures; containsAll leaves the
        // order of the two folders open.
        assertEquals(3, names.size());
        assertEquals("All Videos", names.get(0));
        assertTrue(names.containsAll(Arrays.asList("Camera", "Pictures")));

        // names was filled by child index, so indexOf gives the child to click.
        folders.getChildAt(names.indexOf("Pictures")).performClick();
        settle();
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(1, all.getAdapter().getItemCount());
    }

    @Test
    public void aTappedVideoIsMarkedAndPicksOpenTheEditorInOrder() {
        RecyclerView videos = videoPage.getView().findViewById(R.id.rv_image);
        // The video page's first folder holds every video, so the clip is found there.
        View cell = cell(videos, videoPage.getFolders().get(0).getImages(), video);
        cell.performClick();
        settle();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_masking).getVisibility());
        assertEquals(1, videoPage.adapter.selectedImages.size());

        // the pages hand a pick on only past the integrity check: the guarded step is called here
        activity.onVideoItemSelected(videoPage.adapter.selectedImages.get(0), true, 1);
        // The order of these two calls sets the order in the extra: the video first, then the
        // picture, as the last assert expects.
        activity.onImageSelected(new Image(picture.getPath(), 0), true, 1);
        // The edit button is enabled only once something has been picked.
        assertTrue(activity.findViewById(R.id.edit_button).isEnabled());
        activity.findViewById(R.id.edit_button).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList(video.getPath(), picture.getPath()), editor.getStringArrayListExtra("media_paths"));
    }

    @Test
    public void aVideoPageWithoutAFolderListenerStillShowsTheFirstFolder() throws Exception {
        // A bare FragmentActivity hosts the page, so no folder listener is set on it.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        VideoSelectorPagerFragment page = VideoSelectorPagerFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Waits for the background load, then settles so the posted update reaches the adapter.
        Editor.waitFor(100, () -> page.getFolders() != null);
        settle();
        assertEquals(1, page.adapter.getItemCount());
    }

    @Test
    public void aFileGoneSinceListingIsRefused() {
        activity.findViewById(R.id.tab_all).performClick();
        settle();
        RecyclerView all = allPage.getView().findViewById(R.id.rv_image);
        View cell = cell(all, allPage.getFolders().get(0).getImages(), picture);
        // Deleted after the grid was listed but before the tap, so the tap meets a path that no
        // longer exists.
        assertTrue(picture.delete());
        cell.performClick();
        settle();
        assertEquals("File not found or invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cell.findViewById(R.id.iv_masking).getVisibility());
        assertEquals(0, allPage.adapter.selectedImages.size());
    }
}
