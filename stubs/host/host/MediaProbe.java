/*
 * A device reads any file it opens, while these shadows know only what register() gave them from
 * ffprobe. Only the first video stream gets a size, rotation and frame rate and fills the
 * retriever's video keys.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's media framework: reads a file's real metadata (duration, size,
 * rotation, tracks) with the machine's ffprobe and hands it to Robolectric's
 * MediaMetadataRetriever and MediaExtractor shadows, so the app reads real values.
 */
public final class MediaProbe {
    private static final Pattern LINE = Pattern.compile("^(\\S+?)=\"?(.*?)\"?$");
    private static final Map<String, String> MIMES = new HashMap<>();

    static {
        MIMES.put("h264", MediaFormat.MIMETYPE_VIDEO_AVC);
        MIMES.put("hevc", MediaFormat.MIMETYPE_VIDEO_HEVC);
        MIMES.put("mpeg4", MediaFormat.MIMETYPE_VIDEO_MPEG4);
        MIMES.put("vp8", MediaFormat.MIMETYPE_VIDEO_VP8);
        MIMES.put("vp9", MediaFormat.MIMETYPE_VIDEO_VP9);
        MIMES.put("aac", MediaFormat.MIMETYPE_AUDIO_AAC);
        MIMES.put("mp3", MediaFormat.MIMETYPE_AUDIO_MPEG);
        MIMES.put("vorbis", MediaFormat.MIMETYPE_AUDIO_VORBIS);
        MIMES.put("opus", MediaFormat.MIMETYPE_AUDIO_OPUS);
        MIMES.put("flac", MediaFormat.MIMETYPE_AUDIO_FLAC);
        MIMES.put("pcm_s16le", MediaFormat.MIMETYPE_AUDIO_RAW);
    }

    private MediaProbe() {
    }

    /** ffprobe's flat output for the file: "format.duration" -> "2.000000" and so on. */
    static Map<String, String> probe(String path) {
        Map<String, String> values = new LinkedHashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration,format_name,bit_rate:stream=codec_type,codec_name,width,height,"
                            + "duration,sample_rate,channels,bit_rate,r_frame_rate:stream_side_data=rotation:format_tags=title",
                    "-of", "flat", path).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    Matcher m = LINE.matcher(line);
                    if (m.matches()) {
                        values.put(m.group(1).replace("side_data_list.side_data.0.", ""), m.group(2));
                    }
                }
            }
            if (process.waitFor() != 0) {
                values.clear();
            }
        } catch (Exception e) {
            values.clear();
        }
        return values;
    }

    /**
     * Registers the file's metadata and tracks with the shadows; a file ffprobe can't read gets none
     * and gives false.
     */
    public static boolean register(String path) {
        Map<String, String> v = probe(path);
        if (v.isEmpty()) {
            return false;
        }
        DataSource source = DataSource.toDataSource(path);
        forgetTracks(source);
        put(source, MediaMetadataRetriever.METADATA_KEY_DURATION, ms(v.get("format.duration")));
        put(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, v.get("format.bit_rate"));
        put(source, MediaMetadataRetriever.METADATA_KEY_TITLE, v.get("format.tags.title"));
        boolean video = false;
        boolean audio = false;
        int tracks = 0;
        for (; v.containsKey("streams.stream." + tracks + ".codec_type"); tracks++) {
            String s = "streams.stream." + tracks + ".";
            String type = v.get(s + "codec_type");
            String codec = v.get(s + "codec_name");
            String mime = MIMES.containsKey(codec) ? MIMES.get(codec) : type + "/" + codec;
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            String duration = v.get(s + "duration") != null ? v.get(s + "duration") : v.get("format.duration");
            if (duration != null && !duration.equals("N/A")) {
                format.setLong(MediaFormat.KEY_DURATION, Math.round(Double.parseDouble(duration) * 1000000));
            }
            setInt(format, MediaFormat.KEY_BIT_RATE, v.get(s + "bit_rate"));
            if ("video".equals(type) && !video) {
                video = true;
                int rotation = v.containsKey(s + "rotation")
                        ? ((-Integer.parseInt(v.get(s + "rotation"))) % 360 + 360) % 360 : 0;
                setInt(format, MediaFormat.KEY_WIDTH, v.get(s + "width"));
                setInt(format, MediaFormat.KEY_HEIGHT, v.get(s + "height"));
                format.setInteger(MediaFormat.KEY_ROTATION, rotation);
                String[] rate = v.get(s + "r_frame_rate").split("/");
                if (!rate[1].equals("0")) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, Integer.parseInt(rate[0]) / Integer.parseInt(rate[1]));
                }
                put(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, v.get(s + "width"));
                put(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, v.get(s + "height"));
                put(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            } else if ("audio".equals(type)) {
                audio = true;
                setInt(format, MediaFormat.KEY_SAMPLE_RATE, v.get(s + "sample_rate"));
                setInt(format, MediaFormat.KEY_CHANNEL_COUNT, v.get(s + "channels"));
            }
            // Every track gets empty sample data, so reading samples yields nothing, unlike a
            // device's MediaExtractor, which returns the file's encoded frames.
            ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        }
        put(source, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, String.valueOf(tracks));
        put(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, video ? "yes" : null);
        put(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        String container = v.get("format.format_name");
        put(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, container.startsWith("mov")
                ? (video ? "video/mp4" : "audio/mp4") : (video ? "video/" : "audio/") + container.split(",")[0]);
        return true;
    }

    /** The video's frame at the time (or its first frame for a time below 0), decoded by ffmpeg; null if none. */
    static Bitmap frame(String path, long timeUs) {
        try {
            // On Android a negative time lets the framework return any frame it considers
            // representative. Here a negative time always seeks to 0, the first frame, and each
            // call decodes the frame again in a new ffmpeg process.
            Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.format(Locale.US, "%.6f", Math.max(timeUs, 0) / 1e6),
                    "-i", path, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-").start();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    png.write(buffer, 0, n);
                }
            }
            process.waitFor();
            return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        } catch (Exception e) {
            return null;
        }
    }

    /** The path of an open file, read from /proc as the kernel knows it. */
    public static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return new File("/proc/self/fd/" + field.getInt(fd)).getCanonicalPath();
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable file descriptor", e);
        }
    }

    /** Drops the tracks an earlier register gave the source, so a second open doesn't double them. */
    @SuppressWarnings("unchecked")
    private static void forgetTracks(DataSource source) {
        try {
            Field field = ShadowMediaExtractor.class.getDeclaredField("tracksMap");
            field.setAccessible(true);
            ((Map<DataSource, ?>) field.get(null)).remove(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String ms(String seconds) {
        return seconds == null || seconds.equals("N/A") ? null
                : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
    }

    private static void setInt(MediaFormat format, String key, String value) {
        if (value != null && value.matches("\\d+")) {
            format.setInteger(key, Integer.parseInt(value));
        }
    }

    private static void put(DataSource source, int key, String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
        }
    }
}
