/*
 * Generates test media on demand in the caller's folder by running the machine's ffmpeg with its
 * lavfi sources: a test pattern, a sine tone and a solid colour. Each public method builds an
 * argument list and hands it, with the output path, to ffmpeg(). That method runs the process and
 * returns the path once ffmpeg exits with 0. Any failure, including a missing ffmpeg, becomes an
 * IllegalStateException, and an existing file of the same name is overwritten.
 */
package testutil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Real media files for tests, made with the machine's ffmpeg. */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** An H.264 video of the given size and length, with a sine tone as its sound if asked. */
    public static File video(File dir, String name, int width, int height, double seconds, boolean sound) {
        // The pattern runs at 25 frames per second, so one second gives 25 frames. seconds is
        // appended in Java's double form, for example "1.0".
        List<String> cmd = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds));
        if (sound) {
            // A second lavfi input. ffmpeg maps one video and one audio stream from the two
            // inputs, and the tone is encoded as AAC.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p"));
        return ffmpeg(new File(dir, name), cmd);
    }

    /** A copy of a video whose stream says to turn it by the given degrees to show it. */
    public static File rotated(File dir, String name, File video, int degrees) {
        // Streams are copied, not re-encoded, so only the rotate tag of the first video stream
        // changes.
        return ffmpeg(new File(dir, name), Arrays.asList("-i", video.getAbsolutePath(), "-c", "copy",
                "-metadata:s:v:0", "rotate=" + degrees));
    }

    /** An audio file (its format by the name's extension) holding a tone of the given length. */
    public static File tone(File dir, String name, double seconds) {
        return ffmpeg(new File(dir, name), Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
    }

    /** A still image (PNG or JPEG by the name's extension) of the given size. */
    public static File image(File dir, String name, int width, int height) {
        return ffmpeg(new File(dir, name), Arrays.asList("-f", "lavfi", "-i",
                "color=c=red:size=" + width + "x" + height, "-frames:v", "1"));
    }

    private static File ffmpeg(File out, List<String> args) {
        // -y overwrites an existing output, -nostdin stops ffmpeg from reading the test's input,
        // and -v error limits its messages to errors.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-nostdin"));
        cmd.addAll(args);
        cmd.add(out.getAbsolutePath());
        try {
            // inheritIO sends ffmpeg's error messages to the test's console, and waitFor blocks
            // until ffmpeg exits.
            Process process = new ProcessBuilder(cmd).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed: " + cmd);
            }
        } catch (Exception e) {
            // Also wraps the exit-code IllegalStateException above and an interrupted wait, so the
            // caller always sees one exception type.
            throw new IllegalStateException(e);
        }
        return out;
    }
}
