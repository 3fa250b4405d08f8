/*
 * Hosts a video grid backed by VideoAdapter and fills it from the folders found by
 * ImageModel.loadVideoFolders. onActivityCreated builds the grid first and only then checks
 * storage read access. Loading starts at once when access is already held, or later from
 * onRequestPermissionsResult. When a non-empty folder list arrives, the fragment notifies the
 * OnFolderLoadFinishListener, marks the folders loaded and shows the first folder. Selections made
 * in the adapter go on to the OnVideoListItemClickListener after a PackageCheckUtils check.
 */
package com.lanbetec.imageselector.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.base.common.utils.PackageCheckUtils;
import com.blankj.utilcode.util.AppUtils;
import com.lanbetec.imageselector.R;
import com.lanbetec.imageselector.adapter.VideoAdapter;
import com.lanbetec.imageselector.entry.Folder;
import com.lanbetec.imageselector.entry.Image;
import com.lanbetec.imageselector.model.ImageModel;
import com.lzy.okgo.utils.HttpUtils;

import java.util.ArrayList;

public class VideoSelectorPagerFragment extends Fragment {

    private View rootView;

    private RecyclerView recyclerView;

    private GridLayoutManager layoutManager;

    private ArrayList<Image> images = new ArrayList<>();

    /**
     * Static, so every instance of this fragment shares it. It holds the index of the shown folder
     * in folders, or -1 when indexOf does not find it.
     */
    public static int currentFolderIndex;

    /**
     * Last folder handed to the adapter. selectFolder compares against it so the same folder is
     * not shown twice.
     */
    private Folder currentFolder;

    public VideoAdapter adapter;
    private String tag = getClass().getName();
    private OnVideoListItemClickListener videoItemClickListener;
    private OnFolderLoadFinishListener folderLoadFinishListener;

    /**
     * Null until the first load delivers a list; getFolders returns it as it stands.
     */
    private ArrayList<Folder> folders;

    private Context context;

    public VideoSelectorPagerFragment() {
        Log.d(tag, "ImageSelectorPagerFragment: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the layout manager, the adapter, Toasts and permission requests.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_selector, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated: 123");
        // The RecyclerView must be found before it is set up. The adapter must exist before
        // loadFolders runs, because selectFolder returns early while adapter is null.
        findRecyclerView();
        setupRecyclerView();
        addScrollListener();
        // When access is missing, the check starts a request and returns false, so loading waits
        // for onRequestPermissionsResult.
        if (checkStoragePermission(getContext())) {
            loadFolders();
        }
    }

    public static VideoSelectorPagerFragment newInstance() {
        return new VideoSelectorPagerFragment();
    }

    public void findRecyclerView() {
        recyclerView = rootView.findViewById(R.id.rv_image);
    }

    private void setupRecyclerView() {

        // Three columns in portrait and five in any other orientation; the choice is made once,
        // when the grid is set up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(context, 3);
        } else {
            layoutManager = new GridLayoutManager(context, 5);
        }

        recyclerView.setLayoutManager(layoutManager);

        // -1 turns off the adapter's count limit, since the adapter ignores limits of zero or
        // below.
        adapter = new VideoAdapter(context, -1, false);

        recyclerView.setAdapter(adapter);

        // Turning off change animations lets notifyItemChanged redraw a row's mask at once,
        // without a cross-fade. The cast expects the RecyclerView's item animator to be a
        // SimpleItemAnimator.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);


        adapter.setOnImageSelectListener(new VideoAdapter.OnImageSelectListener() {
            @Override
            public void onImageSelected(Image image, boolean selected, int selectedCount) {
                // A selection is forwarded only when PackageCheckUtils.checkPackage accepts the
                // value of AppUtils.getAppPackageName(); otherwise it is dropped.
                if(!PackageCheckUtils.checkPackage(AppUtils.getAppPackageName())){
                    return;
                }
                if (videoItemClickListener != null)
                    videoItemClickListener.onVideoItemSelected(image, selected, selectedCount);
            }
        });


        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {

        });


    }

    public void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void loadFolders() {
        ImageModel.loadVideoFolders(context, new ImageModel.DataCallback() {
            @Override
            public void onDataLoaded(ArrayList<Folder> folderList) {
                folders = folderList;
                // folders is assigned before the runnable is posted, so the runnable reads the new
                // list. The views are touched only inside this runnable.
                HttpUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result leaves the grid as it was and fires no listener.
                        if (folders != null && !folders.isEmpty()) {

                            if(folderLoadFinishListener!=null){
                                folderLoadFinishListener.onFolderLoadFinished();
                            }
                            markFoldersLoaded();
                            // After a non-empty load, the first folder is the one shown.
                            selectFolder(folders.get(0));
                        }
                    }
                });
            }
        });
    }

    private boolean foldersLoaded;

    /**
     * foldersLoaded only changes from false to true here, and this code never clears it.
     */
    private void markFoldersLoaded() {
        if (folders != null && !folders.isEmpty()) {
            foldersLoaded = true;
        }
    }

    public void selectFolder(Folder folder) {
        // A null folder, a missing adapter or the folder already shown all leave the view
        // unchanged. Example: selecting folders.get(0) twice resets the scroll and the images only
        // once.
        if (folder == null || adapter == null || folder.equals(currentFolder)) {
            return;
        }
        currentFolder = folder;
        String folderTitle = folder.getName();
        if (folderTitle.equals("All Pictures")) {
            folderTitle = "All videos";
        }

        if (folderTitle.equals("所有图片")) {
            folderTitle = "All videos";
        }

        // Scrolls to the top before swapping the list, so the new folder opens at its first row.
        recyclerView.scrollToPosition(0);
        adapter.setImages(folder.getImages());

        currentFolderIndex = folders.indexOf(folder);
    }


    public boolean checkStoragePermission(Context context) {
        // Below API 23 storage access is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                Activity activity = (Activity) context;
                // If the user has refused before, a dialog explains the need first and its
                // positive button makes the request; otherwise the request is made right away. 123
                // is the request code matched in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
                    showPermissionDialog("External storage", context, "android.permission.READ_EXTERNAL_STORAGE");
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 123);
                }
                return false;
            }
            return true;
        } else {
            return true;
        }

    }

    /**
     * The dialog can be dismissed without a request. Only the positive button requests the
     * permission, with the same code 123.
     */
    public void showPermissionDialog(String permissionName, Context context, String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(true);
        builder.setTitle("Permission necessary");
        builder.setMessage(permissionName + " permission is necessary");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = (Activity) context;
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 123);
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Only the first result is checked, which matches the single permission requested;
                // an empty result array counts as refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadFolders();
                } else {
                    Toast.makeText(context, "GET_ACCOUNTS Denied", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void setOnVideoListItemClickListener(OnVideoListItemClickListener videoItemClickListener) {
        this.videoItemClickListener = videoItemClickListener;
    }

    public void setOnFolderLoadFinishListener(OnFolderLoadFinishListener folderLoadFinishListener) {
        this.folderLoadFinishListener = folderLoadFinishListener;
    }

    public ArrayList<Folder> getFolders() {
        return folders;
    }

    /**
     * Receives the adapter's selection arguments unchanged, and only after the package check
     * passes.
     */
    public interface OnVideoListItemClickListener {
        void onVideoItemSelected(Image image, boolean selected, int selectedCount);
    }

    /**
     * Fired inside the posted runnable after a non-empty folder load, before the first folder is
     * shown.
     */
    public interface OnFolderLoadFinishListener{
        void onFolderLoadFinished();
    }
}
