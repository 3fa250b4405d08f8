/*
 * Answers queries on the media store's authority by walking the folder tree again on every query.
 * Each file whose extension maps to the table's MIME prefix becomes a row, with durations and
 * titles read through MediaProbe.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's media store: a ContentProvider on MediaStore's authority that lists
 * the pictures (images table), videos (video table) or music (audio table) found in one folder and
 * its subfolders, with each video's and track's real duration, and a track's title (its tag, else
 * its file name), read by {@link MediaProbe}.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.Media.DURATION, MediaStore.Audio.Media.TITLE};

    private static File folder;

    /** Registers the media store, in this Robolectric run, over the folder's files. */
    public static void register(File dir) {
        folder = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the device's media store, this ignores the selection, the selection arguments and
        // the sort order, so it returns every matching file in listing order.
        List<String> table = uri.getPathSegments();
        String kind = table.contains("images") ? "image/" : table.contains("video") ? "video/"
                : table.contains("audio") ? "audio/" : null;
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> files = new ArrayList<>();
        collect(folder, files);
        long id = 0;
        for (File file : files) {
            // IDs count every file walked, whether it matches or not. One table's IDs can
            // therefore skip numbers, and they shift when files are added.
            id++;
            String mime = mimeOf(file);
            if (kind == null || mime == null || !mime.startsWith(kind)) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], file, mime, id);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, File file, String mime, long id) {
        switch (column) {
            case MediaStore.MediaColumns._ID:
                return id;
            case MediaStore.MediaColumns.DATA:
                return file.getAbsolutePath();
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return file.getName();
            case MediaStore.MediaColumns.MIME_TYPE:
                return mime;
            case MediaStore.MediaColumns.SIZE:
                return file.length();
            case MediaStore.MediaColumns.DATE_ADDED:
                return file.lastModified() / 1000;
            case MediaStore.Video.Media.DURATION:
                return mime.startsWith("image/") ? null : MediaProbe.ms(MediaProbe.probe(file.getPath()).get("format.duration"));
            case MediaStore.Audio.Media.TITLE:
                String title = MediaProbe.probe(file.getPath()).get("format.tags.title");
                return title != null ? title : file.getName().substring(0, file.getName().lastIndexOf('.'));
            default:
                return null;
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    private static String mimeOf(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "webp":
            case "bmp":
                return "image/" + ext;
            case "mp4":
            case "webm":
                return "video/" + ext;
            case "3gp":
                return "video/3gpp";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "aac":
            case "flac":
            case "ogg":
                return "audio/" + ext;
            case "wav":
                return "audio/x-wav";
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
