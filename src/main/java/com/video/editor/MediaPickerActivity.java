/*
 * Lets the user pick videos or images from two pages that share one container and are swapped by
 * show and hide, with a folder list that switches the visible page's folder. Each pick appends its
 * path to mediaPaths and enables the edit button, which starts the editor with that list. onCreate
 * also copies a blank video into app storage, which the editor needs to turn images into clips. On
 * recreation the pages are found by tag and reused, so they are not added twice.
 */
package com.video.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.lanbetec.imageselector.adapter.FolderAdapter;
import com.lanbetec.imageselector.entry.Folder;
import com.lanbetec.imageselector.entry.Image;
import com.lanbetec.imageselector.fragment.ImageSelectorPagerFragment;
import com.lanbetec.imageselector.fragment.VideoSelectorPagerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The app's start: the user picks media of a folder, on the page of videos or of all media, and
 * takes them to the editor.
 */
public class MediaPickerActivity extends AppCompatActivity implements
        VideoSelectorPagerFragment.OnVideoListItemClickListener,
        ImageSelectorPagerFragment.OnImageListItemClickListener,
        VideoSelectorPagerFragment.OnFolderLoadFinishListener,
        FolderAdapter.OnFolderSelectListener {

    /** The picked files, in pick order: the editor gets them as "media_paths". */
    ArrayList<String> mediaPaths = new ArrayList<>();

    private VideoSelectorPagerFragment videoPage;
    private ImageSelectorPagerFragment imagePage;
    private RecyclerView folderList;
    private FolderAdapter folderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        // Runs on every create, but the copy is skipped when the file already exists, so later
        // launches cost only one file check.
        copyEmptyVideo(this);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores both pages; finding them by
        // tag reuses them instead of stacking new ones in the container.
        videoPage = (VideoSelectorPagerFragment) fm.findFragmentByTag("videos");
        imagePage = (ImageSelectorPagerFragment) fm.findFragmentByTag("all");
        // Both pages are always added in one transaction, so a missing video page means a first
        // start with no image page either.
        if (videoPage == null) {
            videoPage = VideoSelectorPagerFragment.newInstance();
            imagePage = ImageSelectorPagerFragment.newInstance();
            fm.beginTransaction().add(R.id.page_container, videoPage, "videos")
                    .add(R.id.page_container, imagePage, "all").commit();
        }
        // Listeners are set on every create, whether the pages are new or restored.
        videoPage.setOnVideoListItemClickListener(this);
        videoPage.setOnFolderLoadFinishListener(this);
        imagePage.setOnImageListItemClickListener(this);
        // Keeps whichever tab was showing: a restored, hidden video page means the all-media page
        // is on.
        showPage(!videoPage.isHidden());

        folderAdapter = new FolderAdapter(this, new ArrayList<Folder>());
        folderAdapter.setOnFolderSelectListener(this);
        folderList = findViewById(R.id.folder_list);
        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderList.setAdapter(folderAdapter);

        findViewById(R.id.tab_videos).setOnClickListener(v -> showPage(true));
        findViewById(R.id.tab_all).setOnClickListener(v -> showPage(false));
        findViewById(R.id.folder_button).setOnClickListener(v -> toggleFolders());
        findViewById(R.id.edit_button).setOnClickListener(v -> openEditor());
    }

    /**
     * Also hides the folder list, so a list built for one page does not stay open over the other.
     */
    private void showPage(boolean videos) {
        getSupportFragmentManager().beginTransaction()
                .show(videos ? videoPage : imagePage).hide(videos ? imagePage : videoPage).commit();
        findViewById(R.id.tab_videos).setSelected(videos);
        findViewById(R.id.tab_all).setSelected(!videos);
        findViewById(R.id.folder_list).setVisibility(View.GONE);
    }

    private void toggleFolders() {
        if (folderList.getVisibility() == View.VISIBLE) {
            folderList.setVisibility(View.GONE);
            return;
        }
        // The visible page decides which folders are listed and which one is marked.
        boolean videos = !videoPage.isHidden();
        ArrayList<Folder> folders = videos ? videoPage.getFolders() : imagePage.getFolders();
        // A page that has not loaded its folders yet returns null; an empty list keeps the adapter
        // usable.
        folderAdapter.setFolders(folders != null ? folders : new ArrayList<Folder>());
        // currentFolderIndex is static on each page class; it is read here to mark the visible
        // page's current folder.
        folderAdapter.selectedPosition = videos
                ? VideoSelectorPagerFragment.currentFolderIndex : ImageSelectorPagerFragment.currentFolderIndex;
        folderAdapter.notifyDataSetChanged();
        folderList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFolderSelected(Folder folder) {
        folderList.setVisibility(View.GONE);
        // A hidden video page means the all-media page is showing, so the chosen folder goes to
        // that page.
        if (videoPage.isHidden()) {
            imagePage.selectFolder(folder);
        } else {
            videoPage.selectFolder(folder);
        }
    }

    @Override
    public void onFolderLoadFinished() {
        // The folder button keeps its layout state until the video page reports that its folders
        // are loaded.
        findViewById(R.id.folder_button).setEnabled(true);
    }

    @Override
    public void onVideoItemSelected(Image image, boolean selected, int selectedCount) {
        // Both selection callbacks lead to pick; the selected flag and the count are not read.
        pick(image);
    }

    @Override
    public void onImageSelected(Image image, boolean selected, int selectedCount) {
        pick(image);
    }

    private void pick(Image image) {
        // Appends in pick order; the edit button becomes enabled after the first pick.
        mediaPaths.add(image.getPath());
        findViewById(R.id.edit_button).setEnabled(true);
    }

    /** Starts the editor (VideoEditActivity) with mediaPaths as "media_paths". */
    void openEditor() {
        // The list is passed as it stands; the editor reads "media_paths" and adds one clip per
        // usable path, in this order.
        startActivity(new Intent(this, VideoEditActivity.class).putStringArrayListExtra("media_paths", mediaPaths));
    }

    /** The pages ask for storage through ActivityCompat, so the answer comes here. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both pages get every result, and each checks the request code itself.
        videoPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePage.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The editor's blank video, emptyVideo/empty.mp4, copied once from the app: image clips play it,
     * and the all-media page checks each pick by reading it.
     */
    static File copyEmptyVideo(Context context) {
        // A fixed path under the app's external files directory; the same File is returned whether
        // or not the copy worked.
        File file = new File(context.getExternalFilesDir(null), "emptyVideo" + File.separator + "empty.mp4");
        if (file.exists()) {
            return file;
        }
        // The result of mkdirs is not checked; if the directory is missing, opening
        // FileOutputStream throws an IOException, which is caught below.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.raw.empty_video);
             OutputStream out = new FileOutputStream(file)) {
            // Copies through an 8 KB buffer until read returns -1; try-with-resources closes both
            // streams, even when a read or write fails.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On failure the file may be missing or partial; the editor checks exists() and drops
            // an image clip when the file is absent.
            Log.w("MediaPickerActivity", "no blank video", e);
        }
        return file;
    }
}
