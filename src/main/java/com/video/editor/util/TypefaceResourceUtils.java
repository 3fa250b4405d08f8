/*
 * Both paths are strings built on getFilesDir, and nothing is created on disk here.
 */
package com.video.editor.util;

import android.content.Context;

import java.io.File;

/**
 * Where the downloaded fonts and the cached font list are kept.
 */
public class TypefaceResourceUtils {

    /** The file names of the net fonts, in the font list's order (the font grid's rows 6 on). */
    public static String[] netFontNames = {"brookes8.ttf", "firstcrush.ttf"};

    /** The font folder: "fonts" in the app's own files folder. */
    public static String getFontDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "fonts";
    }

    /** The file of a font by its file name; type 0 is a downloaded font, the only kind kept. */
    public static String getFontFilePath(Context context, int type, String fontName) {
        // type is not read: every type gets the same path in the font folder, for example
        // fonts/brookes8.ttf.
        return getFontDirectory(context) + File.separator + fontName;
    }
}
