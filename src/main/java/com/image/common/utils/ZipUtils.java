/*
 * Delegates to utilcode's ZipUtils; the full name is needed because both classes share the simple
 * name. Any IOException from it reaches the caller.
 */
package com.image.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Zip archives; utilcode's ZipUtils does the work.
 */
public class ZipUtils {

    /** Unpacks the archive into destDirPath (its folders kept) and returns the files made. */
    public static List<File> unzipFile(String zipFilePath, String destDirPath) throws IOException {
        return com.blankj.utilcode.util.ZipUtils.unzipFile(zipFilePath, destDirPath);
    }
}
