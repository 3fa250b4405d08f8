/*
 * Decodes a bitmap straight from an asset stream.
 */
package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's assets.
 */
public class AssetsUtils {

    /** The image at an asset path, decoded with the options; null if it cannot be read. */
    public static Bitmap loadAsset(Context context, String path, BitmapFactory.Options options) {
        // The stream closes on both return paths; decodeStream also yields null when the data is
        // not a decodable image.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
