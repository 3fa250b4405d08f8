/*
 * Builds export audio with ffmpeg. Each public method gets a command array from FFmpegCommandUtils
 * and passes it to run, which clears the output file and makes its folder first. The output paths
 * are static and assigned in the constructor, so every instance, and any code reading them, sees
 * the paths of the last one built. mergeAudio reads the clip list from setVideoList, and
 * mixAudioList layers the trimmed music over a base file.
 */
package com.filter.mp4compose.composer;

import android.content.Context;

import com.base.common.utils.FileUtils;
import com.bean.AudioInfoBean;
import com.bean.VideoBean;
import com.example.ffmpeg2.FFmpegUtils;
import com.filter.mp4compose.utils.FFmpegCommandUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds the export's sound with ffmpeg, one command per step, each finished before it returns so
 * that the engine reads its file on the next line: the clips' sound is extracted, trimmed,
 * joined and set to its volume, and the music tracks are trimmed and mixed on top. The steps'
 * files live in the app's tempAudio folder under the names the engine reads here. Times are in ms.
 */
public class AudioComposerFFmpeg implements IAudioComposer {
    /** The file the engine joins to the video: the last step's result. */
    public static String resultAudioPath;
    /**
     * Reassigned by each constructor call, all inside the same tempAudio folder.
     */
    public static String otherMusicAudioPath;
    public static String volumeOriginAudioPath;
    public static String mergedOriginAudioPath;
    public static String mergedOriginRemixAudioPath;

    private final Context context;
    /**
     * Starts empty, so mergeAudio before setVideoList builds a concat from no inputs.
     */
    private Vector<VideoBean> videos = new Vector<>();

    public AudioComposerFFmpeg(Context context) {
        this.context = context;
        // The tempAudio folder is not created here; run makes it on first use.
        String dir = FileUtils.getRootPath() + File.separator + "tempAudio" + File.separator;
        otherMusicAudioPath = dir + "otherMusic.aac";
        mergedOriginAudioPath = dir + "mergedOrigin.aac";
        volumeOriginAudioPath = dir + "volumeOrigin.aac";
        mergedOriginRemixAudioPath = dir + "mergedOriginRemix.aac";
    }

    public void setVideoList(Vector<VideoBean> videos) {
        this.videos = videos;
    }

    public void extractAudio(String videoPath, String outPath) {
        run(outPath, FFmpegCommandUtils.buildExtractAudioCommand(videoPath, outPath));
    }

    /** Keeps startMs..endMs of a clip's extracted sound, as it is coded. */
    public void trimWavAudio(String srcPath, String outPath, long startMs, long endMs) {
        // The trim takes a start and a duration in seconds: startMs 1500 and endMs 4000 give
        // "1.500" and "2.500". An endMs below startMs gives a negative duration.
        run(outPath, FFmpegCommandUtils.buildCopyAudioTrimCommand(srcPath, outPath, seconds(startMs), seconds(endMs - startMs)));
    }

    /** Codes raw 16-bit PCM as AAC. */
    public void remixVideoAudio(String pcmPath, String outPath, int channels, int sampleRate, int bitRate) {
        run(outPath, FFmpegCommandUtils.buildPcmEncodeCommand(pcmPath, outPath, channels, sampleRate, bitRate));
    }

    /** Codes the music's PCM, already as long as the video, as AAC. */
    public void cutVideoAudio(String pcmPath, String outPath, int channels, int sampleRate, int bitRate) {
        // Runs the same command as remixVideoAudio.
        remixVideoAudio(pcmPath, outPath, channels, sampleRate, bitRate);
    }

    public void handleVolume(String srcPath, float volume, String outPath) {
        run(outPath, FFmpegCommandUtils.buildVolumeCommand(srcPath, volume, outPath));
    }

    /** An AAC copy of the sound at the volume (0: silent, as long as the source). */
    public void changeAudioFormat(String srcPath, float volume, String outPath) {
        // Runs the same command as handleVolume.
        handleVolume(srcPath, volume, outPath);
    }

    /** Joins the clips' sound files, in the clips' order, into mergedOriginAudioPath. */
    public void mergeAudio() {
        List<String> paths = new ArrayList<>();
        for (VideoBean video : videos) {
            // Each clip gives its getAudioPath(), in the vector's order, which sets the order of
            // the joined sound.
            paths.add(video.getAudioPath());
        }
        run(mergedOriginAudioPath, FFmpegCommandUtils.buildConcatCommand(paths, mergedOriginAudioPath));
    }

    /** Cuts startMs..endMs of a music file into an AAC file (the mix reads AAC whatever the source). */
    public void trimMp3Audio(String srcPath, String outPath, long startMs, long endMs) {
        run(outPath, FFmpegCommandUtils.buildAacAudioTrimCommand(srcPath, outPath, seconds(startMs), seconds(endMs - startMs)));
    }

    public void trimAacAudio(String srcPath, String outPath, long startMs, long endMs) {
        trimMp3Audio(srcPath, outPath, startMs, endMs);
    }

    /**
     * Mixes each track's trimmed file, from its start on the timeline and at its volume, over the
     * base sound into mergedOriginRemixAudioPath, as long as the base.
     */
    public void mixAudioList(String basePath, List<AudioInfoBean> audioInfos) {
        List<AudioInfoBean> trimmed = new ArrayList<>();
        for (AudioInfoBean info : audioInfos) {
            // A fresh bean per track carries only the trimmed path as its path, plus the start
            // time and volume, so the caller's beans stay unchanged.
            AudioInfoBean part = new AudioInfoBean();
            part.setPath(info.getTrimmedPath());
            part.setStartTime(info.getStartTime());
            part.setVolume(info.getVolume());
            trimmed.add(part);
        }
        run(mergedOriginRemixAudioPath, FFmpegCommandUtils.buildRemixCommand(basePath, trimmed, mergedOriginRemixAudioPath));
    }

    /** Each command runs to its end here; nothing is held between them. */
    @Override
    public void release() {
    }

    /** Runs the command into a fresh outPath. */
    private void run(String outPath, String[] command) {
        File out = new File(outPath);
        // The delete clears any old result before ffmpeg writes, and mkdirs creates the folder if
        // needed; neither call's result is checked.
        out.delete();
        out.getParentFile().mkdirs();
        FFmpegUtils.getInstance(context).execute(command);
    }

    private static String seconds(long ms) {
        // Locale.US keeps a dot as the decimal separator for ffmpeg: 61234 ms gives "61.234".
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }
}
