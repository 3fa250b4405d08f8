package host;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.FileDescriptor;

/** Robolectric's MediaExtractor, fed by {@link MediaProbe} with the file's real tracks. */
@Implements(MediaExtractor.class)
public class ProbedMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        MediaProbe.register(path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd) {
        String path = MediaProbe.pathOf(fd);
        MediaProbe.register(path);
        super.setDataSource(path);
    }
}
