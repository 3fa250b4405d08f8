/*
 * Checks the file with MediaProbe before handing it to Robolectric's extractor, and turns a
 * descriptor into its path first.
 */
package host;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Stand-in for the device's MediaExtractor: Robolectric's, fed by {@link MediaProbe} with the
 * file's real tracks. Like the device's, it throws on a file that is gone or holds no media.
 */
@Implements(MediaExtractor.class)
public class ProbedMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (!MediaProbe.register(path)) {
            ProbedMediaExtractor.<RuntimeException>fail(new IOException("Failed to instantiate extractor."));
        }
        super.setDataSource(path);
    }

    /** Throws the device's checked IOException past the shadow's signature, which lacks it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void fail(Throwable e) throws T {
        throw (T) e;
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd) {
        setDataSource(MediaProbe.pathOf(fd));
    }
}
