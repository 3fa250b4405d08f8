/*
 * Gives the sticker folder path, computed fresh on each call from the running application's
 * private files folder.
 */
package com.camera.function.main.shader.hardcode;

import android.app.Application;

import java.io.File;

public class DemoConstants {

    /**
     * The folder of the downloaded sticker packs, one child folder per pack named
     * "&lt;type&gt;_&lt;number&gt;": "sticker" in the app's own files folder. The callers hold no
     * Context, so the running application is asked of ActivityThread.
     */
    public static String getStickerDirPath() {
        try {
            // currentApplication is static, hence the null receiver. It is reached by name through
            // reflection.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getFilesDir().getAbsolutePath() + File.separator + "sticker";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
