/*
 * Builds the export folder path under the external storage root, and deletes a file or a whole
 * folder tree, children first.
 */
package com.base.common.utils;

import android.os.Environment;

import java.io.File;

/** The app's folder on the shared storage, and deleting what it leaves there. */
public class FileUtils {

    /** The folder the export writes its videos and its temporary files under. */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "DCIM" + File.separator + "CoolVideoEditor";
    }

    /** Deletes the file, or the folder with all it holds; true if nothing is left there. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, so the loop only runs for
        // folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        // A folder can only be deleted once it is empty. A path that was already gone still counts
        // as success.
        return file.delete() || !file.exists();
    }
}
