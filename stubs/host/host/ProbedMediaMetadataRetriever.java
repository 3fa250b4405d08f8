/*
 * Registers each source with MediaProbe, and falls back to MediaProbe's frame when Robolectric's
 * retriever has none for a known path.
 */
package host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

/**
 * Stand-in for the device's MediaMetadataRetriever: Robolectric's, fed by {@link MediaProbe} with
 * the file's real metadata and frames.
 */
@Implements(MediaMetadataRetriever.class)
public class ProbedMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        MediaProbe.register(path);
        this.path = path;
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        path = MediaProbe.pathOf(fd);
        MediaProbe.register(path);
        setDataSource(DataSource.toDataSource(path));
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        return frame != null || path == null ? frame : MediaProbe.frame(path, timeUs);
    }
}
