/*
 * Turns a list of video clips into one edited MP4. configure sets up a MediaMuxer-backed
 * VideoComposer, then runPipelines renders each clip through the filter chain on an executor
 * thread while handleAudio builds the soundtrack with AudioComposerFFmpeg on the calling thread. A
 * CountDownLatch joins the two, and a video failure recorded on the worker is rethrown on the
 * caller after the join. Once the muxer is stopped, FFmpeg combines the intermediate video with
 * AudioComposerFFmpeg.resultAudioPath into a timestamped file under DCIM, which is registered with
 * the media store and scanner before temporary files are deleted. Static paths on
 * AudioComposerFFmpeg and static fields on VideoBean carry state between the audio steps, so those
 * steps depend on the order handleAudio calls them in.
 */
package com.filter.mp4compose.composer;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bean.AudioInfoBean;
import com.bean.VideoBean;
import com.example.ffmpeg2.FFmpegUtils;
import com.filter.more.R;
import com.filter.more.bean.StickerRenderBean;
import com.filter.more.filter.GlAdjustmentFilterList;
import com.filter.more.filter.GlFilter;
import com.filter.mp4compose.FillMode;
import com.filter.mp4compose.FillModeCustomItem;
import com.filter.mp4compose.utils.ConfigUtils;
import com.filter.mp4compose.utils.FFmpegCommandUtils;
import com.umeng.analytics.MobclickAgent;
import com.util.MediaInfoUtils;
import com.util.egl.GlFilterList;
import com.util.egl.Resolution;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Mp4ComposerEngine {
    private static final String TAG = "Mp4ComposerEngine";
    /**
     * Final exported file path, set near the end of each configure run. It is static, so a later
     * export overwrites the value left by an earlier one.
     */
    public static String outputFilePath = "";
    private VideoComposer      videoComposer;
    private IAudioComposer     audioComposer;
    /**
     * Created in configure and used by every FFmpeg audio step: extract, trim, remix, merge,
     * volume and mix.
     */
    private AudioComposerFFmpeg ffmpegAudioComposer;
    private MediaExtractor     videoExtractor;
    /**
     * Assigned by extractAudioToPcm. It is released either in configure's finally block or in
     * release.
     */
    private MediaExtractor audioExtractor;
    private Context context;
    private MediaMuxer         muxer;
    private ProgressCallback   progressCallback;
    /**
     * Expected output length in microseconds, or -1 when neither a valid seek range nor a parsable
     * metadata duration exists.
     */
    private long               durationUs;
    /**
     * Volatile because release sets it from another thread while the executor's render loop in
     * runPipelines polls it between pipeline steps.
     */
    private volatile boolean   canceled;
    /**
     * Gain passed to handleVolume for the clips' own audio; configure fills it from originVolume.
     */
    private float volume=1.0f;
    /**
     * Mode 4 makes handleAudio take its audio only from VideoBean.originAudioPath instead of the
     * clips' tracks.
     */
    private int editMode;
    /**
     * bitRate is stored in kbps and multiplied back by 1000 wherever a MediaFormat is built. In
     * the code shown, prepareAudioFromSource is the only method that writes these three fields.
     */
    private int bitRate = 0;
    private int sampleRate = 0;
    private int channelCount = 0;
    private Vector<VideoBean> videos;
    private List<AudioInfoBean> audioInfos;
    private GlFilter mainFilter;
    private GlFilterList filters;
    private GlFilterList fxFilters;
    private GlFilterList artFxFilters;
    private GlFilterList imageFilters;
    private GlFilterList transitionFilters;
    private GlFilterList stickerFilters;
    public GlAdjustmentFilterList adjustmentFilters;
    private Resolution resolution;
    private FillMode fillMode;
    private FillModeCustomItem fillModeItem;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private float aspectRatio;
    private float videoRatio;
    private int backgroundColor;
    private int backgroundType;
    private String backgroundPath;
    private Bitmap backgroundBitmap;
    private int ratioMode;

    /**
     * Runs the video render loop so that handleAudio can build the soundtrack in parallel on the
     * thread that called configure.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Set in handleAudio when audioInfos is non-empty; it decides whether the result audio is the
     * mixed file or only the volume-adjusted clip audio.
     */
    private boolean hasAudioClips;

    private int frameCounter = 0;
    /**
     * Running byte total of samples fed to audio decoders; it is only logged.
     */
    private int totalSampleSize = 0;
    /**
     * Written on the executor thread before latch.countDown and read after latch.await, so the
     * caller sees the value the worker set. videoException holds the cause that runPipelines
     * rethrows.
     */
    public volatile boolean videoFailed;
    public Exception videoException;
    /**
     * Intermediate video written by the muxer. The final FFmpeg mux reads it, and deleteTempFiles
     * removes it afterwards.
     */
    private String outputFile = "";

    void setContext(Context context) {
        this.context = context;
    }

    void setProgressCallback(final ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Runs the entire export synchronously on the calling thread. An IOException from extractor or
     * muxer setup, or the IllegalStateException thrown by runPipelines after a video failure,
     * still runs the finally block that releases codecs, extractors and the muxer, but then
     * propagates. The final mux, media-store registration, onFinished and temp cleanup are skipped
     * in that case.
     */
    void configure(
        MediaCodec encoder,
            String outputFile,
            Vector<VideoBean> videos,
            Resolution resolution,
            final String backgroundPath,
            final Bitmap backgroundBitmap,
            GlFilter mainFilter,
            GlFilterList filters,
            GlFilterList fxFilters,
            GlFilterList artFxFilters,
            GlFilterList imageFilters,
            GlFilterList transitionFilters,
            GlFilterList stickerFilters,
            GlAdjustmentFilterList adjustmentFilters,
        List<AudioInfoBean> audioInfos,

        int bitsPerSecond,
            int frameRate,
            boolean keepOriginalAudio,
            FillMode fillMode,
            FillModeCustomItem fillModeItem,
            int timeScale,
            boolean flipHorizontal,
            boolean flipVertical,
            long timeFrom,
            long timeTo,
            float cropLeft,
            float cropTop,
            float cropRight,
            float cropBottom,
            int editMode,
            String originAudioPath,
            float aspectRatio,
            float videoRatio,
            List<StickerRenderBean> stickers,
            int backgroundColor,
            int backgroundType,
            int ratioMode,
            float originVolume
    )
            throws IOException {

        try{
            this.backgroundPath = backgroundPath;
            this.backgroundBitmap=backgroundBitmap;
            // Static, so prepareAudioFromSource and extractAudioToPcm read this path later without
            // it being passed to them.
            VideoBean.originAudioPath=originAudioPath;
            this.editMode=editMode;
            this.volume=originVolume;
            this.videos=videos;
            this.audioInfos=audioInfos;


            videoExtractor = new MediaExtractor();
            // Only the first clip is opened here. VideoComposer receives the whole list and
            // handles the rest itself.
            videoExtractor.setDataSource(videos.get(0).getPath());

            // Any earlier file at the intermediate path is removed before MediaMuxer opens it for
            // writing.
            File oldOutput = new File(outputFile);
            if(oldOutput.exists()) {
                oldOutput.delete();
            }
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.outputFile=outputFile;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videos.get(0).getPath());
            // A valid range gives its span directly: timeFrom 1000000 and timeTo 4000000 give
            // durationUs 3000000. Otherwise the metadata duration in milliseconds is scaled, so
            // "12000" becomes 12000000.
            if(timeFrom >= 0 && timeTo > timeFrom) {
                durationUs = timeTo - timeFrom;
            } else {
                try {
                    durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                } catch (NumberFormatException e) {
                    // A missing or non-numeric duration makes runPipelines report a progress of -1
                    // (unknown).
                    durationUs = -1;
                }
            }



            int videoTrackIndex;
            MuxRender muxRender=new MuxRender(muxer);
            videoTrackIndex = 0;
            // The video track is taken to be track 0. If that track's MIME type is not video,
            // track 1 is used, with no further checks.
            String mime = videoExtractor.getTrackFormat(videoTrackIndex).getString(MediaFormat.KEY_MIME);
            if (!mime.startsWith("video/")) {
                videoTrackIndex = 1;
            }


            this.mainFilter=mainFilter;
            this.filters=filters;
            this.fxFilters=fxFilters;
            this.artFxFilters=artFxFilters;
            this.imageFilters=imageFilters;
            this.transitionFilters=transitionFilters;
            this.stickerFilters=stickerFilters;
            this.adjustmentFilters=adjustmentFilters;
            this.resolution=resolution;
            this.fillMode=fillMode;
            this.fillModeItem=fillModeItem;
            this.flipHorizontal=flipHorizontal;
            this.flipVertical=flipVertical;
            this.aspectRatio=aspectRatio;
            this.videoRatio=videoRatio;
            this.backgroundColor=backgroundColor;
            this.backgroundType=backgroundType;
            this.ratioMode=ratioMode;
            // The caller-supplied encoder and muxRender are shared by every clip, so all clips end
            // up in one video track of the intermediate file.
            videoComposer = new VideoComposer(
                    encoder,
                    videoExtractor,
                    videoTrackIndex,
                    muxRender
                    ,videos,timeScale);
            // The same check as the duration calculation, so a seek range is applied only when it
            // is valid.
            if(timeFrom >= 0 && timeTo > timeFrom) {
                videoComposer.setSeekRange(timeFrom, timeTo);
            }
            // The composer needs the clip list because later calls such as mergeAudio work from
            // each VideoBean's audio path.
            ffmpegAudioComposer = new AudioComposerFFmpeg(context);
            ffmpegAudioComposer.setVideoList(videos);

            // Blocks until both the video render and handleAudio have finished, or throws if the
            // render failed.
            runPipelines();
        }finally {
            // Native resources are released even when runPipelines throws. RuntimeExceptions
            // raised during release are swallowed so that the muxer block below still runs.
            try {
                if(videoComposer != null) {
                    videoComposer.release();
                }
                if(audioComposer != null) {
                    audioComposer.release();
                    audioComposer = null;
                }
                if(videoExtractor != null) {
                    videoExtractor.release();
                    videoExtractor = null;
                }
                if(audioExtractor != null) {
                    audioExtractor.release();
                    audioExtractor = null;
                }
            } catch(RuntimeException e) {
                // Too fatal to make alive the app, because it may leak native resources.
            }
            try {
                // stop() completes the MP4 container. The FFmpeg command after this block reads
                // the file, so the muxer has to be stopped first.
                if(muxer != null) {
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                }
            } catch(RuntimeException e) {
                // Too fatal to make alive the app, because it may leak native resources.
            }
        }

        // Calendar fields are appended with no separators or zero padding to form a unique-looking
        // file-name suffix.
        Calendar calendar = Calendar.getInstance();
        String timestamp = calendar.get(Calendar.YEAR)+""+(calendar.get(Calendar.MONTH)+1)+
                calendar.get(Calendar.DAY_OF_MONTH)+
                calendar.get(Calendar.HOUR_OF_DAY)+
                calendar.get(Calendar.MINUTE)+
                calendar.get(Calendar.SECOND)+
                calendar.get(Calendar.MILLISECOND);

        // When ConfigUtils' device check returns true, the result goes into DCIM/Camera; otherwise
        // it goes into the app's own folder under DCIM.
        if(ConfigUtils.isXiaomiDevice()) {
            Log.d(TAG, "run: isXiaomiDevice");
            outputFilePath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+File.separator+
                    "Camera"+File.separator+
                    "COOL_VID_"+timestamp+".mp4";
        }else{
            outputFilePath= Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+
                    "DCIM"+File.separator+
                    "CoolVideoEditor"+File.separator+
                    "COOL_VID_"+timestamp+".mp4";
        }
        // Mux the composed video with the processed audio into the final file
        FFmpegUtils.getInstance(context).execute(
                FFmpegCommandUtils.replaceCommand(outputFile, AudioComposerFFmpeg.resultAudioPath, outputFilePath));
        // The mux above reads AudioComposerFFmpeg.resultAudioPath as set by handleAudio. Only a file
        // it actually produced is registered; onFinished and cleanup run either way.
        File outputVideo = new File(outputFilePath);
        if(outputVideo.exists()) {
            long size = outputVideo.length();
            String status= Environment.getExternalStorageState();

            // Describes the finished file for the media store. The duration comes from the static
            // VideoBean.totalDuration and the date from the current time.
            ContentValues values = new ContentValues();
            long current = System.currentTimeMillis();
            String absolutePath = outputVideo.getAbsolutePath();
            String name = outputVideo.getName();
            values.put(MediaStore.MediaColumns.DATA, absolutePath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.SIZE, size);
            values.put(MediaStore.MediaColumns.DATE_ADDED, current);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4v-es");
            values.put(MediaStore.Video.VideoColumns.DURATION,  VideoBean.totalDuration);

            // The insert and the cleanup deletes run only while external storage reports mounted.
            // The scan below runs either way.
            if (status.equals(Environment.MEDIA_MOUNTED)) {

                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);
                // Removes any media-store row whose DATA equals the intermediate video path. The
                // same delete is issued once for each clip.
                for(int i=0;i<videos.size();i++){
                    context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA+"=?",
                            new String[]{outputFile});
                }
            }

            // The scanner object connects in its constructor and disconnects itself when scanning
            // completes, so no reference to it is kept.
            new MediaScanner(context,outputFilePath);

        }

        // Called after the final mux whether or not the output file exists. deleteTempFiles runs
        // after the callback returns.
        progressCallback.onFinished();

        deleteTempFiles();


    }

    /**
     * Gives every clip an AAC audio path in the temp folder. Clips with audio are extracted and
     * trimmed to their start and end times. Clips without audio get a track decoded through
     * writeTrackAudio and re-encoded. Returns false while bitRate is still 0.
     */
    private boolean prepareAudioTracks(Vector<VideoBean> videos){
        for(int i=0;i<videos.size();i++) {

            VideoBean videoBean = videos.get(i);

            if (videoBean.hasAudio()) {//有音轨状况，需要取出来！

                String tempPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator +
                        "tempAudio";

                String tempPcmPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        ".pcm";

                String tempMp3Path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        "mp3FromMp4.mp3";

                String tempAACPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        "AACFromMp4.aac";


                String tempMp3TrimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        "Trim.mp3";


                String tempAACTrimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        "Trim.aac";

                File f = new File(tempPath);
                f.mkdirs();

                Log.d(TAG, "Mp3Converter: bitRate = " + bitRate);
                Log.d(TAG, "Mp3Converter: sampleRate = " + sampleRate);
                Log.d(TAG, "Mp3Converter: channelCount = " + channelCount);


                int p = videoBean.getPath().indexOf(".");
                String ext = videoBean.getPath().substring(p + 1, videoBean.getPath().length());

                Log.d(TAG, "synAudio: audioComposerFFmpeg.extractAACFromMp4ViaCopy");

                // The AAC is extracted from the clip first and then trimmed, so only the trimmed
                // copy stays attached to the VideoBean.
                ffmpegAudioComposer.extractAudio(videoBean.getPath(), tempAACPath);

                // The trim uses the clip's start and end times in the URL, so the audio covers the
                // same span as the rendered video.
                ffmpegAudioComposer.trimWavAudio(tempAACPath, tempAACTrimPath, videoBean.getStartTimeInURL(), videoBean.getEndTimeInURL());
                Log.d(TAG, "synAudio: audioComposerFFmpeg.trimAACAudio");


                Log.d(TAG, "Mp3Converter: 123 ");

                videoBean.setAudioPath(tempAACTrimPath);
                //删除未剪切的aac临时文件
                File file = new File(tempAACPath);
                if (file.exists()) {
                    file.delete();
                }

            } else {//没音轨，需要创建空的音轨
                Log.d(TAG, "synAudio: emptyaudio");

                String tempPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator +
                        "tempAudio";
                String tempPcmPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        ".pcm";
                String tempOutputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        ".mp3";

                String silentAacPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                        "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                        System.currentTimeMillis() +
                        "output.aac";

                // The temp folder has to exist before writeTrackAudio opens its FileOutputStream
                // inside it.
                File f = new File(tempPath);
                f.mkdirs();

                // Decodes the track exposed by videoBean's audio extractor into raw PCM at
                // tempPcmPath.
                long duration=writeTrackAudio(i, videoBean,tempPcmPath);

                File mp3File = new File(tempOutputPath);

                File pcmFile = new File(tempPcmPath);


                long convertTime1=System.currentTimeMillis();
                // Arguments 2 and 44100 sit in the channel-count and sample-rate positions used by
                // cutVideoAudio, with the current bitRate field last.
                ffmpegAudioComposer.remixVideoAudio(tempPcmPath,silentAacPath, 2, 44100, bitRate);

                long convertTime2=System.currentTimeMillis();

                long consumeTime=convertTime2-convertTime1;
                Log.d(TAG, "synAudio: pcmToaac = "+consumeTime);

                Log.d(TAG, "synAudio: mp3ToAAC = "+consumeTime);

                // handleAudio later treats this path as silent-clip input, re-encoding it at
                // volume 0 and then deleting it.
                videoBean.setAudioPath(silentAacPath);
                //删除pcm临时文件
                File file = new File(tempPcmPath);
                if (file.exists()) {
                    file.delete();
                }


            }
        }

        // Reaching this check with bitRate 0 means no source format was read, so the method
        // reports that no audio format is available.
        if (bitRate == 0) {
            return false;
        }

        // Builds an AAC-LC format from the stored fields, converting bitRate from kbps back to
        // bps.
        MediaFormat outputAudioFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate * 1000);
        outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 102400);


        return true;
    }



    /**
     * Used in edit mode 4. Reads channel count, bit rate and sample rate from the first audio
     * track of VideoBean.originAudioPath, decodes that track to PCM, then has FFmpeg encode it to
     * AudioComposerFFmpeg.otherMusicAudioPath. Returns false only if bitRate ended up 0.
     */
    private boolean prepareAudioFromSource(){
        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaFormat mediaFormat=new MediaFormat();
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(VideoBean.originAudioPath);
            // Stops at the first track whose MIME type starts with "audio/". If none does,
            // mediaFormat still holds the last track's format.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);

                if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    mediaExtractor.selectTrack(i);
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }



        // getInteger throws when a key is absent. Each field then falls back separately: 2
        // channels, 192 kbps or 44100 Hz.
        try {
            channelCount=mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Exception e) {
            channelCount = 2;//default 2
        }

        try {
            // Stored in kbps: a track reporting 128000 bps gives 128.
            bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
        } catch (Exception e) {
            bitRate = 192;
        }

        try {
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        } catch (Exception e) {
            sampleRate = 44100;
        }
        String tempPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                "CoolVideoEditor" + File.separator +
                "tempAudio";

        String tempPcmPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                "CoolVideoEditor" + File.separator + "tempAudio" + File.separator +
                System.currentTimeMillis() +
                ".pcm";

        File f = new File(tempPath);
        f.mkdirs();

        // Decodes the source audio into raw PCM so that cutVideoAudio can encode it using the
        // channel count, sample rate and bit rate read above.
        extractAudioToPcm( VideoBean.originAudioPath,tempPcmPath);

        ffmpegAudioComposer.cutVideoAudio(tempPcmPath, AudioComposerFFmpeg.otherMusicAudioPath,channelCount, sampleRate, bitRate);

        File pcmFile = new File(tempPcmPath);
        if(pcmFile.exists()) {
            pcmFile.delete();
        }


        if (bitRate == 0) {
            return false;
        }

        MediaFormat outputAudioFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate * 1000);
        outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 102400);


        return true;
    }

    /**
     * Starts the video render on the executor, builds audio on the current thread, then waits on
     * the latch. A failure recorded by the worker is rethrown as IllegalStateException with the
     * original exception as cause.
     */
    private void runPipelines(){
        // A non-positive duration (the -1 set in configure) is reported as unknown progress before
        // any work starts.
        if(durationUs <= 0 && progressCallback != null) {
            progressCallback.onProgress(-1);
        }
        final CountDownLatch latch=new CountDownLatch(1);


        // Everything here runs on a pool thread. The finally block always counts the latch down,
        // so the await below cannot wait forever on a worker that threw.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    videoComposer.setUp(mainFilter,
                            filters,
                            fxFilters,
                            artFxFilters,
                            imageFilters,
                            transitionFilters,
                            stickerFilters,
                            adjustmentFilters,
                            resolution,
                            fillMode,
                            fillModeItem,
                            flipHorizontal,
                            flipVertical,
                            aspectRatio,
                            videoRatio,
                            backgroundColor,
                            backgroundType,
                            ratioMode,
                            backgroundPath,
                            backgroundBitmap
                    );
                    // Clips are rendered one after another into the same composer, with clip index
                    // i passed to stepPipeline.
                    for(int i=0;i<videos.size();i++) {

                        // These flags are cleared so that isFinished reflects the current clip
                        // rather than the one rendered before it.
                        videoComposer.released=false;
                        videoComposer.finished=false;
                        videoComposer.inputDone=false;

                        while (!canceled && !(videoComposer.isFinished() )) {
                            boolean stepped = videoComposer.stepPipeline(i);

                            // When a step makes no progress, the loop sleeps 10 ms instead of
                            // spinning. Interrupts are ignored so that the clip can still finish.
                            if (!stepped) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // nothing to do
                                }
                            }
                        }
                        // The clip's decoder is stopped and released after each clip. Failures are
                        // ignored so the next clip can still be attempted.
                        try {
                            videoComposer.decoder.stop();
                            videoComposer.decoder.release();
                        }catch(Exception e){

                        }
                    }
                    if(videoComposer != null) {
                        videoComposer.release();
                        videoComposer=null;
                    }
                }catch (Exception ex){
                    // The failure is recorded, reported to analytics (with codec details when it
                    // is a CodecException), and the executor is shut down. The caller throws only
                    // after the latch is released.
                    Log.d(TAG, "run: e132456 = "+ex.toString());
                    videoFailed=true;
                    videoException=ex;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if(ex instanceof MediaCodec.CodecException){
                            MobclickAgent.reportError(context,"e.getMessage: "+ex.getMessage()+
                                    " isRecoverable: "+((MediaCodec.CodecException) ex).isRecoverable() +"isTransient: "+((MediaCodec.CodecException) ex).isTransient());

                            MobclickAgent.reportError(context,ex);
                        }
                    }
                    MobclickAgent.reportError(context,ex);
                    executor.shutdownNow();

                }  finally {
                    latch.countDown();
                }
            }
        });



        try {

            Log.d(TAG, "run: consume 12= "+"");
            long time1=System.currentTimeMillis();
            // Runs at the same time as the video worker. Audio errors are printed and reported but
            // not rethrown, so the export continues with whatever resultAudioPath holds.
            handleAudio();

            long time2=System.currentTimeMillis();
            Log.d(TAG, "run: consume 23= "+(time2-time1));
        }catch(Exception e){
            e.printStackTrace();
            MobclickAgent.reportError(context,e);
        }



        try {
            Log.d(TAG, "runPipelines2: isVideoException = "+this.videoFailed);
            // Waits for the worker's finally block. If this thread is interrupted, the wait ends
            // early and the failure check below is skipped.
            latch.await();

            Log.d(TAG, "runPipelines2: isVideoException2 = "+this.videoFailed);

            Log.d(TAG, "runPipelines2: finish");
            if(this.videoFailed){
                Log.d(TAG, "runPipelines2: canceled = "+canceled);
                throw new IllegalStateException(videoException);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the final audio file and stores its path in AudioComposerFFmpeg.resultAudioPath, which
     * configure hands to the final FFmpeg mux. Outside edit mode 4 the order is: clip audio,
     * silent-clip replacement, merge, volume, then trimmed extra clips mixed on top.
     */
    private boolean handleAudio() {
        boolean audioExist;
        // Edit mode 4 takes its audio only from VideoBean.originAudioPath
        if(editMode == 4) {
            // In this mode the source audio is re-encoded, its volume is adjusted, and the result
            // is returned directly, skipping the merge and mix steps.
            audioExist = prepareAudioFromSource();

            ffmpegAudioComposer.handleVolume(AudioComposerFFmpeg.otherMusicAudioPath, volume, AudioComposerFFmpeg.volumeOriginAudioPath);
            AudioComposerFFmpeg.resultAudioPath=AudioComposerFFmpeg.volumeOriginAudioPath;
            // Returns true whatever prepareAudioFromSource reported.
            return true;
        }else{
            Log.d(TAG, "handleAudio: 123");
            audioExist = prepareAudioTracks(videos);
        }


        // Each clip without its own audio gets its decoded track re-encoded at volume 0 into
        // volume0Audio<i>.aac. The previous file is deleted, and the clip's path is pointed at the
        // new file.
        for(int i=0;i<videos.size();i++) {
            if(!videos.get(i).hasAudio()) {
                String emptyFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                        "DCIM" + File.separator +
                        "CoolVideoEditor" + File.separator +
                        "tempAudio" + File.separator +
                        "volume0Audio" + i + ".aac";
                ffmpegAudioComposer.changeAudioFormat(videos.get(i).getAudioPath(), 0, emptyFile);

                File f = new File(videos.get(i).getAudioPath());
                if (f.exists()) {
                    f.delete();
                }
                videos.get(i).setAudioPath(emptyFile);
            }
        }


        // Joins every clip's audio path into AudioComposerFFmpeg.mergedOriginAudioPath, which is
        // the file the volume step below reads.
        ffmpegAudioComposer.mergeAudio();
        Log.d(TAG, "handleAudio: audioComposerFFmpeg.mergeAudio()");

        String kalimbaPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "DCIM" + File.separator +
                "CoolVideoEditor" + File.separator +
                "audiotest" + File.separator +
                "formatKalimba.wma";


        // Applies the original-audio gain. The output, volumeOriginAudioPath, serves both as the
        // base for the extra clips and as the fallback result.
        ffmpegAudioComposer.handleVolume(AudioComposerFFmpeg.mergedOriginAudioPath, volume, AudioComposerFFmpeg.volumeOriginAudioPath);
        Log.d(TAG, "handleAudio: audioComposerFFmpeg.handleVolume");

        long time4;
        long time3=System.currentTimeMillis();

        for(int i=0;i<audioInfos.size();i++) {
            AudioInfoBean audioInfoBean = audioInfos.get(i);
            Log.d(TAG, "handleAudio: audioInfoBean.getEndTime = " + audioInfoBean.getEndTime());
            // The extension is everything after the last '.' in the full path: "song.mp3" gives
            // "mp3". The listed extensions go to trimMp3Audio; all others go to trimAacAudio.
            String ext = audioInfoBean.getPath().substring(audioInfoBean.getPath().lastIndexOf(".") + 1, audioInfoBean.getPath().length());
            // The fourth argument is the clip's placed length added to its cut start. For example,
            // start 2000, end 5000 and cutStart 1000 give 4000, so the trimmed span is as long as
            // its placement.
            if (ext.equals("mp3") || ext.equals("aac") || ext.equals("m4a") || ext.equals("mka")) {
                ffmpegAudioComposer.trimMp3Audio(audioInfoBean.getPath(), audioInfoBean.getTrimmedPath(), audioInfoBean.getCutStartTime(), audioInfoBean.getEndTime() - audioInfoBean.getStartTime() + audioInfoBean.getCutStartTime());
            } else {
                ffmpegAudioComposer.trimAacAudio(audioInfoBean.getPath(), audioInfoBean.getTrimmedPath(), audioInfoBean.getCutStartTime(), audioInfoBean.getEndTime() - audioInfoBean.getStartTime() + audioInfoBean.getCutStartTime());
            }
            Log.d(TAG, "handleAudio: audioComposerFFmpeg.trimMp3Audio");
        }

        time4=System.currentTimeMillis();
        // hasAudioClips is a field, so once any run sets it here, it stays true for later runs on
        // this engine.
        if(audioInfos.size()>0){
            hasAudioClips=true;
        }
        if(hasAudioClips) {
            time3=System.currentTimeMillis();
            // Overlays each trimmed extra clip onto the volume-adjusted clip audio.
            ffmpegAudioComposer.mixAudioList(AudioComposerFFmpeg.volumeOriginAudioPath, audioInfos);
            Log.d(TAG, "handleAudio: audioComposerFFmpeg.remixAudio");
            // The result is the mix when extra clips exist, otherwise the volume-adjusted clip
            // audio.
            AudioComposerFFmpeg.resultAudioPath=AudioComposerFFmpeg.mergedOriginRemixAudioPath;
            time4=System.currentTimeMillis();
        }else{
            AudioComposerFFmpeg.resultAudioPath=AudioComposerFFmpeg.volumeOriginAudioPath;

        }

        return audioExist;
    }


    /**
     * Decodes the clip's audio track through MediaCodec into raw PCM at outputFile, working in
     * passes of up to chunk milliseconds. A new decoder is made and the extractor is rewound for
     * each pass. Always returns 0.
     */
    private long writeTrackAudio(int trackNum,VideoBean videoInfo,String outputFile){
        long duration=videoInfo.getDuration();
        // decode in chunks of 5000 ms
        long chunk=5000;

        String audioTempFilePath = Environment.getExternalStorageDirectory()+File.separator+"DCIM"+File.separator+"CoolVideoEditor"+File.separator+"tempAudio"+File.separator+"empty.mp3";

        try {
            // Copies the bundled raw empty track to empty.mp3 and records it as the clip's
            // empty-audio path. Failures are only printed.
            copyRawResource(R.raw.empty,audioTempFilePath);
            videoInfo.setEmptyAudioPath(audioTempFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }



        long currentDuration;

        MediaCodec mediaCodec = null;
        File myFile = new File(outputFile);
        if(myFile.exists()) {
            myFile.delete();
        }
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(myFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        long repeatTimes;
        // For example, a duration of 12000 gives repeatTimes 3, with passes of 5000, 5000 and
        // 12000 - 2*5000 = 2000. A duration under 5000 gives one pass of the full length.
        if (duration < chunk) {
            repeatTimes = 1;
        } else {
            repeatTimes = (duration / chunk) + 1;
        }

        for(int j=0;j<repeatTimes;j++){
            if(repeatTimes==1){
                currentDuration=duration;
            }else if(j==repeatTimes - 1){
                currentDuration=duration-(j*chunk);
            }else{
                currentDuration=chunk;
            }

            // The previous pass's decoder is stopped and released before a fresh one is configured
            // from the clip's audio MIME type and format.
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            try {
                mediaCodec= MediaCodec.createDecoderByType(videoInfo.getAudioMime());
                mediaCodec.configure(videoInfo.getAudioFormat(),null,null,0);
                mediaCodec.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaCodec.BufferInfo decoderBufferInfo = new MediaCodec.BufferInfo();
            // Each pass starts decoding from time 0, so it writes samples from the track's start
            // up to currentDuration.
            videoInfo.getAudioExtractor().seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            while(true){
                feedInputBuffer(videoInfo.getAudioExtractor(),mediaCodec,videoInfo);
                // Waits up to 50 ms for output. A negative index means no buffer is ready yet, and
                // the loop feeds more input instead.
                int decoderOutputBufferIndex = mediaCodec.dequeueOutputBuffer(decoderBufferInfo, 50 * 1000);

                if (decoderOutputBufferIndex >= 0) {
                    ByteBuffer decoderOutputBuffer = mediaCodec.getOutputBuffers()[decoderOutputBufferIndex];

                    // codec config buffers carry no audio samples
                    if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        decoderBufferInfo.size = 0;
                    }

                    // Presentation times are in microseconds and currentDuration is in
                    // milliseconds, hence the factor of 1000. Only non-empty buffers inside the
                    // pass window are written.
                    if (decoderBufferInfo.size != 0 && decoderBufferInfo.presentationTimeUs >= 0 && decoderBufferInfo.presentationTimeUs <= currentDuration * 1000) {

                        byte[] data = new byte[(decoderOutputBuffer.remaining())];
                        decoderOutputBuffer.get(data, 0, data.length);
                        decoderOutputBuffer.clear();
                        try {
                            outputStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mediaCodec.releaseOutputBuffer(decoderOutputBufferIndex, false);

                    // Ends the pass as soon as the decoder passes the window, even before end of
                    // stream.
                    if (decoderBufferInfo.presentationTimeUs >= currentDuration* 1000) {
                        break;
                    }
                }

                // Also ends the pass when the decoder signals end of stream, which covers tracks
                // shorter than the window.
                if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

        }

        // Releases the decoder from the final pass. Decoders from earlier passes were already
        // released at the top of the loop.
        mediaCodec.stop();
        mediaCodec.release();
        return 0;
    }



    /**
     * Decodes the first audio track of videoPath into raw PCM at outputFile. It uses the same pass
     * scheme as writeTrackAudio, but the total comes from VideoBean.totalDuration and the pass
     * length from the file's own duration. Always returns 0.
     */
    private long extractAudioToPcm(String videoPath, String outputFile) {
        long duration= VideoBean.totalDuration;
        // For example, a total of 20000 and a file duration of 8000 give 3 passes of 8000, 8000
        // and 4000.
        long chunk=MediaInfoUtils.getDuration(context,videoPath);


        long currentDuration;

        MediaCodec mediaCodec = null;

        try {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(videoPath);
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                // Stored in VideoBean's static field. The decoder below is created from this
                // format, so it must refer to the selected audio track.
                VideoBean.originAudioFormat = audioExtractor.getTrackFormat(i);

                if (VideoBean.originAudioFormat.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
                    audioExtractor.selectTrack(i);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        File myFile = new File(outputFile);
        if(myFile.exists()){
            myFile.delete();
        }

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(myFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        long repeatTimes;


        if (duration < chunk) {
            repeatTimes = 1;
        }else {
            repeatTimes = (duration / chunk) + 1;
        }



        for(int j=0;j<repeatTimes;j++){


            if(repeatTimes==1){
                currentDuration=duration;
            }else if(j==repeatTimes - 1){
                currentDuration=duration-(j*chunk);
            }else{
                currentDuration=chunk;
            }

            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            try {
                mediaCodec= MediaCodec.createDecoderByType(VideoBean.originAudioFormat.getString(MediaFormat.KEY_MIME));
                mediaCodec.configure(VideoBean.originAudioFormat,null,null,0);
                mediaCodec.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaCodec.BufferInfo decoderBufferInfo = new MediaCodec.BufferInfo();
            audioExtractor.seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            while(true){
                feedInputBuffer(audioExtractor,mediaCodec,null);
                int decoderOutputBufferIndex = mediaCodec.dequeueOutputBuffer(decoderBufferInfo, 50 * 1000);

                if (decoderOutputBufferIndex >= 0) {
                    ByteBuffer decoderOutputBuffer = mediaCodec.getOutputBuffers()[decoderOutputBufferIndex];

                    // codec config buffers carry no audio samples
                    if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        decoderBufferInfo.size = 0;
                    }

                    if (decoderBufferInfo.size != 0 && decoderBufferInfo.presentationTimeUs >= 0 && decoderBufferInfo.presentationTimeUs <= currentDuration * 1000) {

                        byte[] data = new byte[(decoderOutputBuffer.remaining())];
                        decoderOutputBuffer.get(data, 0, data.length);
                        decoderOutputBuffer.clear();
                        try {
                            outputStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    mediaCodec.releaseOutputBuffer(decoderOutputBufferIndex, false);
                    if (decoderBufferInfo.presentationTimeUs >= currentDuration* 1000) {
                        break;
                    }

                }


                if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

        }

        mediaCodec.stop();
        mediaCodec.release();

        return 0;
    }

    /**
     * Reads the whole raw resource into memory in 10-byte reads, then writes it to targetPath in
     * one call. Any existing file at that path is overwritten.
     */
    public void copyRawResource(int rawResource, String targetPath) throws Throwable {
        InputStream is = context.getResources().openRawResource(rawResource);
        File f=new File(targetPath);
        FileOutputStream fos=new FileOutputStream(f);
        byte[] buf=new byte[10];
        ByteArrayOutputStream baos=new ByteArrayOutputStream();

        int len=-1;
        while((len=is.read(buf))!=-1){
            baos.write(buf, 0, len);
        }
        byte[] data=baos.toByteArray();

        fos.write(data);
        baos.close();
        is.close();
        fos.flush();
        fos.close();
    }


    /**
     * Moves at most one sample from the extractor into the codec. dequeueInputBuffer(0) returns
     * immediately, and when no input buffer is free nothing is fed on that call. The VideoBean
     * argument is not read here.
     */
    private void feedInputBuffer(MediaExtractor mediaExtractor, MediaCodec mediaCodec, VideoBean videoInfo) {
        final int bufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (bufferIndex >= 0) {
            ByteBuffer buffer = mediaCodec.getInputBuffers()[bufferIndex];
            long sampleTime = mediaExtractor.getSampleTime();

            final int sampleSize = mediaExtractor.readSampleData(buffer, 0);
            // advance returns false when no sample follows. In that case the sample just read is
            // queued with END_OF_STREAM, or an empty end-of-stream buffer is queued if nothing was
            // read.
            if (mediaExtractor.advance()) {

                Log.d(TAG, "extractorInputBuffer: sampleTime = "+sampleTime);
                Log.d(TAG, "extractorInputBuffer: sampleSize = "+sampleSize);
                totalSampleSize+=sampleSize;
                Log.d(TAG, "extractorInputBuffer: totalSampleSize = "+totalSampleSize);
                mediaCodec.queueInputBuffer(bufferIndex, 0, sampleSize, sampleTime, 0);

            } else {

                if(sampleSize > 0) {
                    mediaCodec.queueInputBuffer(bufferIndex, 0, sampleSize,
                            sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }else{
                    mediaCodec.queueInputBuffer(bufferIndex, 0, 0, 0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        }
    }

    /**
     * Deletes each clip's audio file, the volume and merged audio, the intermediate video and
     * finally the temp folder. File.delete removes a directory only if it is empty.
     */
    private void deleteTempFiles() {
        for(int i=0;i<videos.size();i++){
            if (videos.get(i).getAudioPath() != null) {
                File f = new File(videos.get(i).getAudioPath());
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        File f0 = new File(AudioComposerFFmpeg.volumeOriginAudioPath);
        if (f0.exists()) {
            f0.delete();
        }

        File f1 = new File(AudioComposerFFmpeg.mergedOriginAudioPath);
        if (f1.exists()) {
            f1.delete();
        }

        File f3 = new File(outputFile);
        if (f3.exists()) {
            f3.delete();
        }

        String tempAACPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator +
                "CoolVideoEditor" + File.separator + "tempAudio";

        File tempPathFile = new File(tempAACPath);

        if(tempPathFile.exists()){
            tempPathFile.delete();
        }
    }


    /**
     * Cancels composing and releases the composer resources.
     */
    public void release() {
        canceled = true;

        Log.d(TAG, "release2: videoComposer = "+videoComposer);
        if(videoComposer != null) {
            videoComposer.release();
        }
        if(audioComposer != null) {
            audioComposer.release();
        }


        if(audioExtractor != null){
            audioExtractor.release();
        }



        if(muxer != null) {
            muxer = null;
        }
    }

     /**
      * Callback that configure and runPipelines use to report progress and completion.
      */
     interface ProgressCallback {
        /**
         * Called to notify progress.
         *
         * @param progress the progress, or a negative value if it is unknown.
         */
        void onProgress(double progress);

         /**
          * Called once at the end of a successful configure, after the final mux and media-store
          * registration.
          */
         void onFinished();
     }


    /**
     * Asks the system media scanner to index one file. Scanning starts as soon as the connection
     * is established.
     */
    public static class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scannerConnection;
        private String filePath;
        private Context context;
        public MediaScanner(Context context, String filePath) {
            this.context=context;
            this.filePath=filePath;
            // The connection is asynchronous: onMediaScannerConnected fires later and starts the
            // scan of filePath.
            scannerConnection=new MediaScannerConnection(this.context,this);
            scannerConnection.connect();
        }
        @Override
        public void onMediaScannerConnected() {
            scannerConnection.scanFile(filePath, null);
        }
        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects once the scan reports completion, so each scanner handles exactly one
            // file.
            scannerConnection.disconnect();
        }
    }
}
