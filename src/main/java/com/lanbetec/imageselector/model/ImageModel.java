/*
 * Queries the media store for videos and, when asked, pictures on a new thread, merges the rows
 * and sorts them newest first by date added. It then builds one folder holding every item plus one
 * folder per parent directory. The callback runs on that background thread, not the caller's, so a
 * caller that touches views must post back to the main thread itself. Each call starts its own
 * thread and shares no state with other calls.
 */
package com.lanbetec.imageselector.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanbetec.imageselector.entry.Folder;
import com.lanbetec.imageselector.entry.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures and videos from the media store, on a background thread, and hands
 * them on grouped by folder: first the folder of all of them ("All Pictures"), then one per
 * directory, each newest first.
 */
public class ImageModel {

    /**
     * Gets a list whose first entry is always the all-items folder; it is called even when nothing
     * was found, and that folder is then empty.
     */
    public interface DataCallback {
        void onDataLoaded(ArrayList<Folder> folders);
    }

    /** Pictures and videos. */
    public static void loadImageFolders(Context context, DataCallback callback) {
        load(context, callback, true);
    }

    /**
     * Videos only: the picture query is skipped, though the first folder keeps the same name.
     */
    public static void loadVideoFolders(Context context, DataCallback callback) {
        load(context, callback, false);
    }

    private static void load(final Context context, final DataCallback callback, final boolean withPictures) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Object[]> rows = new ArrayList<>();
                // Videos are queried first, and the sort below is stable, so a video and a picture
                // with the same date keep that order.
                query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, rows);
                if (withPictures) {
                    query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, rows);
                }
                // newest first: rows hold {path, length, date added}
                Collections.sort(rows, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        return Long.compare((Long) b[2], (Long) a[2]);
                    }
                });
                Folder all = new Folder("All Pictures");
                // Insertion order is kept, and rows arrive already sorted, so directories appear
                // in the order of their newest item.
                Map<String, Folder> folders = new LinkedHashMap<>();
                for (Object[] row : rows) {
                    Image image = new Image((String) row[0], (Long) row[1]);
                    all.getImages().add(image);
                    String dir = new File(image.getPath()).getParent();
                    if (!folders.containsKey(dir)) {
                        folders.put(dir, new Folder(new File(dir).getName()));
                    }
                    folders.get(dir).getImages().add(image);
                }
                ArrayList<Folder> result = new ArrayList<>();
                result.add(all);
                result.addAll(folders.values());
                callback.onDataLoaded(result);
            }
        }).start();
    }

    private static void query(Context context, Uri uri, boolean video, List<Object[]> rows) {
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        // Columns come back in projection order: index 0 is the path, 1 the date added in seconds,
        // 2 the video duration.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are dropped; pictures get length 0.
                if (path != null) {
                    rows.add(new Object[]{path, video ? cursor.getLong(2) : 0L, cursor.getLong(1)});
                }
            }
        } finally {
            cursor.close();
        }
    }
}
