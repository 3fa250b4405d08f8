/*
 * Drives the editor's export into VideoProgressActivity under Robolectric and checks what the
 * export is given. export is the shared path: click the button, take the intent the editor started
 * for a result, build the screen from it, and wait until it finishes. The tests inspect the mixed
 * sound file with an external ffmpeg run, the filter lists the screen builds from the editor's
 * VideoProcessConfig, the preview sizes carried in the intent, the music-only mux input,
 * MuxRender's handling of samples written before it starts, and how a refused encoder ends the
 * screen. refuseVideoEncoder is registered before the editor opens.
 */
package com.video.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;

import com.filter.more.filter.FilterType;
import com.filter.more.filter.GlDynamicValueFilter;
import com.filter.more.filter.ImageTypeVideoFilter;
import com.filter.more.stickerfilter.StickerFilter;
import com.filter.mp4compose.composer.AudioComposerFFmpeg;
import com.util.egl.GlFilterPeriod;
import com.util.egl.VideoProcessConfig;
import com.util.egl.VideoProcessConfig.FilterConfig;
import com.video.editor.audio.AudioInfo;
import com.video.editor.view.CustomPlayerControlView;
import com.video.editor.view.MPlayerView;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testutil.Editor;
import testutil.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's export button and the export screen it starts. Under Robolectric the codecs pass
 * no real frames, so the video pipeline stops at its first clip and the screen ends cancelled;
 * the sound is made for real by ffmpeg before that.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * A class rule, so the clip and song are made once for all tests.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();
    private static File video;
    private static File song;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = MediaFiles.video(MEDIA.getRoot(), "clip.mp4", 160, 120, 4, true);
        // The song goes alone into a Music folder, which open passes on as the device's music.
        song = MediaFiles.tone(MEDIA.newFolder("Music"), "song.aac", 5);
    }

    @Rule
    public final Editor editorRule = new Editor();

    /** The editor over the clips (the device's music: the song), its music panel opened from the bar. */
    private VideoEditActivity open(File... clips) {
        // The same file may be passed more than once to put several copies of it on the timeline.
        return MusicPanelTest.openMusicPanel(editorRule, song.getParentFile(), clips);
    }

    /** The editor's export button, then the screen it starts run as Android would, until it finishes. */
    private static VideoProgressActivity export(VideoEditActivity editor) throws InterruptedException {
        editor.findViewById(R.id.tv_export).performClick();
        // The editor only asks for the export screen; Robolectric starts nothing, so the screen is
        // built from the recorded intent here.
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        VideoProgressActivity screen = Robolectric.buildActivity(VideoProgressActivity.class, intent).setup().get();
        // The export works off the main thread, so the test waits for the screen to call finish
        // before reading its state.
        Editor.waitFor(0, screen::isFinishing);
        assertTrue(screen.isFinishing());
        return screen;
    }

    /** The device's AVC encoder refuses every format it is given. */
    private static void refuseVideoEncoder() {
        // A shadow AVC encoder whose configure step throws; the two 1024 values are its input and
        // output buffer sizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("format not supported");
                    }
                }));
    }

    /** Start and end (s) of each stretch below -50 dB: the last ends where the sound ends. */
    private static List<Double> silences(File sound) throws Exception {
        // Needs an ffmpeg binary on the PATH; silencedetect reports stretches quieter than -50 dB
        // lasting at least 0.2 s on stderr, which is merged into stdout here.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-i", sound.getPath(), "-af",
                "silencedetect=n=-50dB:d=0.2", "-f", "null", "-").redirectErrorStream(true).start();
        // The \A delimiter makes the Scanner read the whole output as one token, so the times come
        // back in the order ffmpeg printed them, alternating start and end.
        Matcher m = Pattern.compile("silence_(?:start|end): ([0-9.]+)")
                .matcher(new Scanner(ffmpeg.getInputStream()).useDelimiter("\\A").next());
        List<Double> times = new ArrayList<>();
        while (m.find()) {
            times.add(Double.parseDouble(m.group(1)));
        }
        return times;
    }

    @Test
    public void theSoundIsTheClipsOwnAtItsVolumeWithTheTwoTrimmedTracksAtTheirPlaces() throws Exception {
        // Two copies of the 4 s clip make an 8 s timeline.
        VideoEditActivity editor = open(video, video);
        AudioInfo first = MusicPanelTest.addTrackAt(editorRule, 500);
        AudioInfo second = MusicPanelTest.addTrackAt(editorRule, 2500);
        // The first track is placed at 0.5 s and cut to the 1000 to 2000 ms part of the song, so
        // it is heard from 0.5 to 1.5 s.
        editor.onAudioEditRequested(first);
        editor.confirmAudioTrim(1000, 2000);
        // The second, placed at 2.5 s and cut to its first 1000 ms, is heard from 2.5 to 3.5 s.
        editor.onAudioEditRequested(second);
        editor.confirmAudioTrim(0, 1000);
        // Voice volume 0 mutes the clips' own sound, so only the two tracks can break the silence.
        editor.setVoiceVolume(0);
        editor.findViewById(R.id.tv_music_confirm).performClick();

        export(editor);
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CoolVideoEditor/tempAudio");
        // No file ending FromMp4.aac may be left in tempAudio after the export.
        assertEquals(0, temp.list((dir, name) -> name.endsWith("FromMp4.aac")).length);
        File sound = new File(AudioComposerFFmpeg.resultAudioPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(sound.getPath());
        assertEquals("1", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS));
        assertEquals("yes", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        // the clips muted, as long as the two: the tracks' 1 s parts heard from 0.5 s and from 2.5 s
        List<Double> silences = silences(sound);
        // Worked numbers: quiet from 0 to 0.5 s, first track until 1.5, quiet until 2.5, second
        // track until 3.5, then quiet to 8 s, the length of the two clips; each time may be off by
        // 0.1 s.
        double[] expected = {0, 0.5, 1.5, 2.5, 3.5, 8};
        // Each assertion carries the whole list as its message, so a failure shows every detected
        // time.
        assertEquals(silences.toString(), expected.length, silences.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(silences.toString(), expected[i], silences.get(i), 0.1);
        }
    }

    private static List<GlFilterPeriod> periods(VideoProgressActivity screen, String list) throws Exception {
        // Each named private field of the screen holds a GlFilterList; the periods are read
        // through reflection.
        Field field = VideoProgressActivity.class.getDeclaredField(list);
        field.setAccessible(true);
        return ((com.util.egl.GlFilterList) field.get(screen)).getFilterPeriods();
    }

    @Test
    public void eachFilterListHoldsItsConfigsFiltersOverTheirPeriods() throws Exception {
        // With the encoder refused the export stops early, but the screen's filter lists are
        // already built by then and can be read.
        refuseVideoEncoder();
        VideoEditActivity editor = open(video);
        VideoProcessConfig config = editor.getVideoProcessConfig();
        // An end of Long.MAX_VALUE covers the whole clip, checked below at 3999, the last
        // millisecond of the 4 s clip.
        config.filterConfigList.add(new FilterConfig("Sepia", 0, Long.MAX_VALUE));
        FilterConfig image = new FilterConfig(FilterType.IMAGE, 1000, 2000);
        config.imageTypeVideoFilterConfigList.add(image);
        FilterConfig brightness = new FilterConfig(FilterType.BRIGHTNESS, 0, Long.MAX_VALUE);
        brightness.adjustProgress = 0.4f;
        config.adjustFilterConfigList.add(brightness);
        // A Sepia entry in the adjustment list as well; only the brightness entry reaches the
        // screen's adjustment list, as asserted below.
        config.adjustFilterConfigList.add(new FilterConfig("Sepia", 0, Long.MAX_VALUE));
        config.transitionFilterConfigList.add(new FilterConfig("fade", 1500, 2500));
        ((CustomPlayerControlView) editor.findViewById(R.id.player_control_view)).seekToTotalPosition(2000);
        // Holding the first effect from 2000 to 3000 ms records one effect period, checked below
        // as 2000 included and 3000 excluded.
        editor.onEffectTouch(0, MotionEvent.ACTION_DOWN);
        ((CustomPlayerControlView) editor.findViewById(R.id.player_control_view)).seekToTotalPosition(3000);
        editor.onEffectTouch(0, MotionEvent.ACTION_UP);
        editor.confirmEffects();
        // One 8 by 8 sticker bitmap.
        editor.addSticker(Collections.singletonList(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), false);

        VideoProgressActivity screen = export(editor);
        assertTrue(periods(screen, "filterList").get(0).contains(3999));
        // Nothing in this config fills the art effect list, so it stays empty.
        assertTrue(periods(screen, "artFxFilterList").isEmpty());

        GlFilterPeriod effect = periods(screen, "fxFilterList").get(0);
        assertTrue(effect.contains(2000) && !effect.contains(3000) && !effect.contains(1999));
        // The effect's filter starts at its own period's start.
        assertEquals(2000, effect.getFilter().startOffset);

        GlFilterPeriod picture = periods(screen, "imageTypeVideoFilterList").get(0);
        assertTrue(picture.getFilter() instanceof ImageTypeVideoFilter);
        assertTrue(picture.contains(1000) && !picture.contains(2000));

        List<GlFilterPeriod> adjustments = periods(screen, "adjustFilterList");
        assertEquals(1, adjustments.size());
        assertEquals(0.4f, ((GlDynamicValueFilter) adjustments.get(0).getFilter()).getAdjustProgress(), 0f);

        GlFilterPeriod transition = periods(screen, "transitionFilterList").get(0);
        assertTrue(transition.contains(1500) && !transition.contains(2500));
        assertEquals(1500, transition.getFilter().startTime);
        assertEquals(2500, transition.getFilter().endTime);

        GlFilterPeriod sticker = periods(screen, "stickerFilterList").get(0);
        // The sticker's period covers the whole 4 s clip while its filter holds 1000 to 4000 ms.
        assertTrue(sticker.contains(0) && sticker.contains(3999));
        assertEquals(1000, sticker.getFilter().startTime);
        assertEquals(4000, sticker.getFilter().endTime);
        assertTrue(sticker.getFilter() instanceof StickerFilter);
    }

    @Test
    public void theExportTakesThePreviewsFrameAsItStands() throws Exception {
        File fourThree = MediaFiles.video(MEDIA.getRoot(), "four_three.mp4", 320, 240, 4, false);
        // A 320 by 240 clip, so its frame ratio is 4:3.
        VideoEditActivity editor = editorRule.open(fourThree);
        MPlayerView preview = editorRule.showPreview();
        Editor.idle(300);
        // Splitting and confirming leaves two clips, checked just below.
        editorRule.tapBar(R.string.clip_split);
        Editor.idle(100);
        editor.findViewById(R.id.iv_trim_confirm).performClick();
        Editor.idle();
        assertEquals(2, VideoEditActivity.Companion.getVideoBeans().size());
        ((CustomPlayerControlView) editor.findViewById(R.id.player_control_view)).seekToTotalPosition(3000);
        Editor.idle(300);
        assertEquals(1, MPlayerView.mCurrentVideoIndex);
        android.view.View container = preview.getContainerLayout();
        // The preview container still keeps the clip's 4:3 shape after the switch.
        assertEquals(4 / 3f, (float) container.getWidth() / container.getHeight(), 0.01f);

        editor.findViewById(R.id.tv_export).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The intent carries the ratio name, the ratio and the container and surface sizes exactly
        // as the preview shows them.
        assertEquals("original", intent.getStringExtra("videoSaveRatioName"));
        assertEquals(4 / 3f, intent.getFloatExtra("videoRatio", 0), 0f);
        assertEquals(container.getWidth(), intent.getIntExtra("mplayerContainerWidth", 0));
        assertEquals(container.getHeight(), intent.getIntExtra("mplayerContainerHeight", 0));
        assertEquals(preview.getHeight(), intent.getIntExtra("surfaceHeight", 0));
    }

    /** In the music-only mode (4) the final mux takes the music at its volume (made from the codec's PCM, none here). */
    @Test
    public void anExportOverAMusicFileHandsTheMuxTheMusicAtItsVolume() throws Exception {
        VideoEditActivity editor = open(video);
        editor.findViewById(R.id.tv_export).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent
                .putExtra("musicState", 4).putExtra("musicPath", song.getPath());
        // Cleared first so a value left by an earlier export cannot satisfy the check below.
        AudioComposerFFmpeg.resultAudioPath = null;
        VideoProgressActivity screen = Robolectric.buildActivity(VideoProgressActivity.class, intent).setup().get();
        Editor.waitFor(0, screen::isFinishing);
        // In this mode the sound handed to the mux is the file at volumeOriginAudioPath.
        assertEquals(AudioComposerFFmpeg.volumeOriginAudioPath, AudioComposerFFmpeg.resultAudioPath);
    }

    @Test
    public void samplesWrittenBeforeTheMuxerStartsReachItFirst() throws Exception {
        File out = MEDIA.newFile();
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        Class<?> type = Class.forName("com.filter.mp4compose.composer.MuxRender");
        // MuxRender is built by reflection over a real MediaMuxer writing to a temporary file.
        Object render = ReflectionHelpers.callConstructor(type, ClassParameter.from(MediaMuxer.class, muxer));
        Class sampleType = Class.forName(type.getName() + "$SampleType");
        ClassParameter<?> video = ClassParameter.from(sampleType, Enum.valueOf(sampleType, "VIDEO"));
        ReflectionHelpers.callInstanceMethod(render, "setFormat", video,
                ClassParameter.from(MediaFormat.class, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16)));
        // early is written before the tracks are added and the muxer started, late afterwards.
        for (String sample : new String[]{"early", "late"}) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Offset 0 and flags 0, with both size and presentation time set to the sample's byte
            // count.
            info.set(0, sample.length(), sample.length(), 0);
            ReflectionHelpers.callInstanceMethod(render, "writeSampleData", video, ClassParameter.from(ByteBuffer.class,
                    ByteBuffer.wrap(sample.getBytes())), ClassParameter.from(MediaCodec.BufferInfo.class, info));
            if (sample.equals("early")) {
                ReflectionHelpers.callInstanceMethod(render, "addTracks");
                ReflectionHelpers.callInstanceMethod(render, "start");
            }
        }
        muxer.stop();
        // The file read back holds only the sample bytes, so early before late shows the held
        // sample was written out on start, ahead of the later one.
        assertEquals("earlylate", new String(java.nio.file.Files.readAllBytes(out.toPath())));
    }

    @Test
    public void aRefusedVideoEncoderEndsTheExportCancelledWithItsError() throws Exception {
        refuseVideoEncoder();
        VideoEditActivity editor = open(video);
        VideoProgressActivity screen = export(editor);
        // The encoder's refusal ends the screen cancelled, with a toast that carries the encoder's
        // own message.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .contains("format not supported"));
    }
}
