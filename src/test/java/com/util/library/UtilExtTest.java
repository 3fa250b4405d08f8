/*
 * Exercises two Util_extKt helpers on real files made in a temporary folder under Robolectric. The
 * aspect ratio helper must return width over height, fall back to 1 for a missing or empty file,
 * and close what it opens. Bitmap decoding must keep the image's size and throw
 * FileNotFoundException for a missing path.
 */
package com.util.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

import testutil.MediaFiles;

@RunWith(RobolectricTestRunner.class)
public class UtilExtTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioIsWidthOverHeightOfTheVideo() throws Exception {
        File video = MediaFiles.video(dir.getRoot(), "wide.mp4", 320, 180, 1, false);
        assertEquals(320f / 180f, Util_extKt.getVideoAspectRatio(context, video.getPath()), 0.001f);
        // Walks this process's open descriptors under the Linux /proc tree after the call; none
        // may still resolve to the video, so the helper must close the file it read.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(video.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void aspectRatioOfAnUnreadableFileIsOne() throws Exception {
        assertEquals(1f, Util_extKt.getVideoAspectRatio(context, new File(dir.getRoot(), "gone.mp4").getPath()), 0f);
        // A file that exists but holds zero bytes also gets 1, not only a path with no file behind
        // it.
        assertEquals(1f, Util_extKt.getVideoAspectRatio(context, dir.newFile("empty.mp4").getPath()), 0f);
    }

    @Test
    public void decodesAnImageFileToItsSize() {
        File png = MediaFiles.image(dir.getRoot(), "red.png", 64, 48);
        Bitmap bitmap = Util_extKt.decodeBitmapFile(png.getPath());
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
    }

    @Test(expected = FileNotFoundException.class)
    public void decodingAMissingFileThrows() {
        Util_extKt.decodeBitmapFile(new File(dir.getRoot(), "gone.png").getPath());
    }
}
