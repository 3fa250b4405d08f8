package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;

/**
 * Robolectric's MediaMetadataRetriever, fed by {@link MediaProbe} with the file's real metadata;
 * a frame asked for is the file's real frame at that time, taken with ffmpeg.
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
        String path = MediaProbe.pathOf(fd);
        MediaProbe.register(path);
        this.path = path;
        setDataSource(DataSource.toDataSource(path));
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-ss", String.valueOf(timeUs / 1e6),
                    "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-").start();
            Bitmap frame;
            try (InputStream in = process.getInputStream()) {
                frame = BitmapFactory.decodeStream(in);
            }
            return process.waitFor() == 0 ? frame : null;
        } catch (Exception e) {
            return null;
        }
    }
}
