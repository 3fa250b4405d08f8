/*
 * Builds an H.264 encoder from the device's MediaCodec list and hands it, with the clip list, the
 * filter chains, the audio tracks and the layout settings, to Mp4ComposerEngine.configure. Callers
 * chain setters to fill the fields and then call start, which runs on a pooled worker thread. That
 * thread derives the output size from the container size and targetShortSide, probes encoders for
 * a size and bitrate they accept, rescales sticker rectangles to that size and configures the
 * engine. The resolution, bitrate and bitrateRange fields are shared with the format helpers,
 * which rewrite them while probing, so they end up holding the last values tried. Progress and
 * completion reach the Listener through the engine's callback, and errors reach it from the worker
 * thread.
 */
package com.filter.mp4compose.composer;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import com.bean.AudioInfoBean;
import com.bean.VideoBean;
import com.filter.more.bean.StickerRenderBean;
import com.filter.more.filter.GlAdjustmentFilterList;
import com.filter.more.filter.GlFilter;
import com.filter.more.stickerfilter.StickerFilter;
import com.filter.mp4compose.FillMode;
import com.filter.mp4compose.FillModeCustomItem;
import com.filter.mp4compose.Rotation;
import com.umeng.analytics.MobclickAgent;
import com.util.egl.GlFilterList;
import com.util.egl.Resolution;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Mp4Composer {
    private static final String logTag = "Mp4Composer";
    private final String outputPath;
    private String name = "";
    private Vector<VideoBean> videos;
    private ThreadPoolExecutor executor;
    private Mp4ComposerEngine engine;
    private int editMode;
    private String originAudioPath;
    private List<AudioInfoBean> audioInfos;
    private long startTime;
    private long endTime;

    private int cropHeight;
    private int cropWidth;
    /**
     * A negative value means the bitrate is computed from the output size when composing starts.
     */
    private int bitrate = -1;

    private Context context;

    private int frameRate = 30;
    private boolean useAudio = false;
    private Rotation rotation = Rotation.NORMAL;
    private Listener listener;
    private FillMode fillMode = FillMode.CUSTOM;
    private FillModeCustomItem fillModeItem;
    /**
     * At start any value below 2 (zero and negatives too) is forced to 1 before it is passed to
     * the engine.
     */
    private int timeScale = 1;
    private float speed = 1f;

    private boolean mirrorX = false;
    private boolean mirrorY = false;

    private float clipLeft = 1f;
    private float clipTop = 0f;
    private float clipRight = 1f;
    private float clipBottom = 0f;

    /**
     * Output short side in pixels. The encoder probe may still shrink it to fit codec limits.
     */
    private int targetShortSide = 1080;
    private Resolution resolution;

    private GlFilter baseFilter;
    private GlFilterList filterList;
    private GlFilterList fxFilterList;
    private GlFilterList artFxFilterList;
    private GlFilterList imageFilterList;
    private GlFilterList transitionFilterList;
    private GlFilterList stickerFilterList;
    public GlAdjustmentFilterList adjustmentFilterList;
    private String backgroundPath;
    private Bitmap backgroundBitmap;
    /**
     * Size of the layout canvas. It sets the output aspect ratio and is the space sticker
     * coordinates are given in, so it must be set before start.
     */
    private int containerWidth;
    private int containerHeight;
    private float aspectRatio;

    private String ratioName;
    private float videoRatio;
    /**
     * Bitrate range of the last codec probed in the format helpers. It is used to clamp the
     * bitrate.
     */
    private Range<Integer> bitrateRange;
    private List<StickerRenderBean> stickers;
    private boolean debugFlag = false;
    /**
     * 是否直接合成的输出目标video
     */
    private boolean appendToOutput = false;

    private int backgroundColor;
    private int backgroundType;
    private int videoRatioMode;
    /**
     * The volume of the clips' own sound, 1 by default.
     */
    private float originVolume = 1f;

    /**
     * Only stores the arguments. Nothing is checked until the compose task runs.
     */
    public Mp4Composer(Vector<VideoBean> videos, String outputPath, Context context, int editMode, String originAudioPath) {
        this.outputPath = outputPath;
        this.videos = videos;
        this.context = context;
        this.editMode = editMode;
        this.originAudioPath = originAudioPath;
    }

    /**
     * Start encoding and muxing. This method is asynchronous.
     */
    public Mp4Composer start() {
        // Returns at once. The work runs on the executor.
        startCompose();
        return this;
    }

    /**
     * @param filterList add gles filter first of mediacodec
     */
    public Mp4Composer setFilterList(GlFilterList filterList) {
        this.filterList = filterList;
        return this;
    }

    /**
     * @param fxFilterList add gles filter secondary of mediacodec
     */
    public Mp4Composer setFxFilterList(GlFilterList fxFilterList) {
        this.fxFilterList = fxFilterList;
        return this;
    }

    public Mp4Composer setArtFxFilterList(GlFilterList artFxFilterList) {
        this.artFxFilterList = artFxFilterList;
        return this;
    }

    public Mp4Composer setImageFilterList(GlFilterList imageFilterList) {
        this.imageFilterList = imageFilterList;
        return this;
    }

    /**
     * The bitmap is only decoded when backgroundType is already 2, so setRatioMode must be called
     * before this for the bitmap to be loaded.
     */
    public Mp4Composer setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
        if (backgroundType == 2) {
            this.backgroundBitmap = loadBitmap(context, this.backgroundPath);
        }
        return this;
    }

    public Mp4Composer setTransitionFilterList(GlFilterList transitionFilterList) {
        this.transitionFilterList = transitionFilterList;
        return this;
    }

    /**
     * @param stickerFilterList add gles filter last of mediacodec
     */
    public Mp4Composer setStickerFilterList(GlFilterList stickerFilterList) {
        this.stickerFilterList = stickerFilterList;
        return this;
    }

    /**
     * @param adjustmentFilterList add mAdjustFilter
     */
    public Mp4Composer setAdjustmentFilterList(GlAdjustmentFilterList adjustmentFilterList) {
        this.adjustmentFilterList = adjustmentFilterList;
        return this;
    }

    public Mp4Composer setAudioInfos(List<AudioInfoBean> audioInfos) {
        this.audioInfos = audioInfos;
        return this;
    }

    public Mp4Composer setUseAudio(boolean useAudio) {
        this.useAudio = useAudio;
        return this;
    }

    /**
     * @param frameRate specify framerate if you need (originally 30)
     */
    public Mp4Composer setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public Mp4Composer setTargetShortSide(int targetShortSide) {
        this.targetShortSide = targetShortSide;
        return this;
    }

    public Mp4Composer setClip(float clipLeft, float clipTop, float clipRight, float clipBottom) {
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.clipRight = clipRight;
        this.clipBottom = clipBottom;
        return this;
    }

    public Mp4Composer setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The pool is created lazily and reused. The compose task shuts it down when it ends, on both
     * success and failure.
     */
    private ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());
        }
        return executor;
    }

    public Mp4Composer startCompose() {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                engine = new Mp4ComposerEngine();
                engine.setProgressCallback(new Mp4ComposerEngine.ProgressCallback() {
                    @Override
                    public void onProgress(double progress) {
                        if (listener != null) listener.onProgress(progress);
                    }

                    @Override
                    public void onFinished() {
                        if (listener != null) listener.onCompleted();
                    }
                });

                // Unless output is appended, any existing file at outputPath is deleted so the
                // engine starts from an empty target.
                if (!appendToOutput) {
                    File f = new File(outputPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }

                engine.setContext(context.getApplicationContext());
                // A plain GlFilter is the default base filter when the caller set none.
                if (baseFilter == null) {
                    baseFilter = new GlFilter();
                }

                if (timeScale < 2) {
                    timeScale = 1;
                }

                resolution = new Resolution();

                // Subtracting 3 from an odd height gives an even one, for example 721 becomes 718.
                if (cropHeight % 2 != 0) {
                    cropHeight -= 3;
                }

                aspectRatio = (float) containerWidth / containerHeight;
                int minCanvasSide = Math.min(containerWidth, containerHeight);
                int maxCanvasSide = Math.max(containerWidth, containerHeight);

                // The long side is the short side scaled by the container's long/short ratio.
                // Example: container 1080x1920 with targetShortSide 1080 gives
                // 1080 * (1920/1080) = 1920.
                int longSide = (int) (targetShortSide * ((float) maxCanvasSide / minCanvasSide));

                int shortSide = targetShortSide;

                // The long side goes on the axis that is longer in the container. A square
                // container gets the short side on both axes.
                if (aspectRatio > 1f) {
                    resolution.setWidth(longSide);
                    resolution.setHeight(shortSide);

                } else if (aspectRatio < 1f) {
                    resolution.setWidth(shortSide);
                    resolution.setHeight(longSide);

                } else if (aspectRatio == 1f) {
                    resolution.setWidth(shortSide);
                    resolution.setHeight(shortSide);

                }

                // For example 1080x1920 gives 1080 * 12 * 1920 = 24,883,200 bits per second.
                if (bitrate < 0) {
                    bitrate = calculateBitrate(resolution.width(), resolution.height());
                }

                try {
                MediaCodec encoder = null;
                // createEncoder uses MediaCodecList(REGULAR_CODECS) and getCodecInfos, which need
                // API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // bitrateRange is only non-null here if an earlier probe on this instance set
                    // it. createEncoder also clamps with each codec's own range. Above the upper
                    // bound the bitrate drops to 80% of it, for example an upper bound of
                    // 20,000,000 gives 16,000,000.
                    if (bitrateRange != null) {
                        //最大比特率，最小比特率判断
                        if (bitrate > bitrateRange.getUpper()) {
                            bitrate = (int) (0.8f * bitrateRange.getUpper());

                        } else if (bitrate < bitrateRange.getLower()) {
                            bitrate = bitrateRange.getLower();
                        }
                    }
                    encoder = createEncoder();

                }
                // Reached below API 21 or when no codec accepted any probed format. The size is
                // then only rounded down to multiples of 16. If even this fails, the
                // IllegalStateException reaches the listener through the catch below.
                if (encoder == null) {

                    try {
                        // buildFormat rounds the resolution field down in place, so the engine and
                        // the stickers see the rounded size.
                        MediaFormat outputVideoFormat = buildFormat();
                        encoder = MediaCodec.createEncoderByType(outputVideoFormat.getString(MediaFormat.KEY_MIME));
                        encoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        if (encoder != null) encoder.release();
                        throw new IllegalStateException(e);
                    }
                }
                // Stickers are rescaled only now, because encoder probing may have shrunk the
                // resolution.
                updateStickers();


                    // The encoder passed here is already configured, and the resolution and
                    // bitrate fields hold the values that encoder accepted.
                    engine.configure(
                            encoder,
                            outputPath,
                            videos,
                            resolution,
                            backgroundPath,
                            backgroundBitmap,
                            baseFilter,
                            filterList,
                            fxFilterList,
                            artFxFilterList,
                            imageFilterList,
                            transitionFilterList,
                            stickerFilterList,
                            adjustmentFilterList,
                            audioInfos, bitrate, frameRate, false, fillMode, fillModeItem, timeScale, mirrorX, mirrorY, startTime, endTime,
                            clipLeft, clipTop, clipRight, clipBottom,
                            editMode, originAudioPath, aspectRatio, videoRatio, stickers,backgroundColor, backgroundType, videoRatioMode,originVolume);
                } catch (Exception exception) {
                    // On any failure the code logs analytics events with the device maker, model
                    // and exception message, reports the exception and notifies the listener. It
                    // then shuts the pool down and returns, so the shutdown after the try block is
                    // not reached twice.
                    MobclickAgent.onEvent(context, "new_save_video_p:",
                            "err");
                    Log.d(logTag, "Mp4Composer_savingError: e : " + exception);
                    MobclickAgent.reportError(context, exception);
                    MobclickAgent.onEvent(context, "video_save_fail_p:",
                            Build.MANUFACTURER + "_" + Build.MODEL);

                    MobclickAgent.onEvent(context, "video_save_fail_message_p", Build.MODEL + ":" +exception.getMessage());
                    exception.printStackTrace();
                    if (listener != null) listener.onError(exception);
                    getExecutor().shutdown();
                    return;
                }
                getExecutor().shutdown();
            }
        });
        return this;
    }

    /**
     * Dimensions are rounded down to multiples of 16, for example 1080 becomes 1072. An I-frame
     * interval of 0 requests key frames only. COLOR_FormatSurface means frames are fed through an
     * input Surface rather than byte buffers.
     */
    private MediaFormat buildFormat() {
        if (resolution.width()%16!=0){
            resolution.setWidth((resolution.width()/16)*16);
        }

        if (resolution.height()%16!=0){
            resolution.setHeight((resolution.height()/16)*16);
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                resolution.width(),
                resolution.height());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }



    /**
     * Codecs are tried in list order, and the first AVC encoder that accepts a configured format
     * is returned. Returns null if none does, which makes the caller fall back to buildFormat.
     */
    private MediaCodec createEncoder() {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();


        int resolutionWidth = resolution.width();
        int resolutionHeight = resolution.height();

        // Find a codec that supports the mime type
        for (MediaCodecInfo codecInfo : codecInfos) {
            // The size is reset at the start of each pass, because the previous codec's probing
            // may have shrunk the shared resolution field.
            resolution.setWidth(resolutionWidth);
            resolution.setHeight(resolutionHeight);
            MediaCodecInfo.CodecCapabilities codecCapabilities;
            try {
                // getCapabilitiesForType throws IllegalArgumentException when the codec does not
                // handle AVC, so such codecs are skipped.
                codecCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IllegalArgumentException e) {
                // unsupported
                continue;
            }

            if (!codecInfo.isEncoder()) continue;
            Log.d(logTag, "configEncoder: 1 height = " + resolution.height());

            // The first candidate is the target size capped to the codec's supported range and
            // rounded to its alignment, with a bitrate clamped to the codec's range.
            MediaFormat format = buildFormatForCapabilities(codecCapabilities);

            Log.d(logTag, "configEncoder: 2 height = " + resolution.height());

            // Each step removes one height alignment unit, and the changes add up because every
            // step starts from the current field. At most 401 smaller formats are tried per codec.
            int count = 0;
            try {
                while (!codecCapabilities.isFormatSupported(format) && count <= 400) {
                    Log.d(logTag, "configEncoder: count = " + count);
                    format = buildFormatWithStep(codecCapabilities, count);
                    count++;
                }
            } catch (Exception e) {
                // If isFormatSupported throws, the loop goes on with a size-only check, using the
                // count it has already reached.
                MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();

                while (!videoCapabilities.isSizeSupported(resolution.width(), resolution.height()) && count <= 400) {
                    format = buildFormatWithStep(codecCapabilities, count);
                    count++;
                }
            }

            Log.d(logTag, "configEncoder: 3 height = " + resolution.height());

            MediaCodec encoder;
            try {

                // If the codec cannot be created by name, the loop moves on to the next codec.
                encoder = MediaCodec.createByCodecName(codecInfo.getName());
                Log.i(logTag, "configEncoder: info.getName()1 = " + codecInfo.getName());

            } catch (Exception e) {
                Log.i(logTag, "configEncoder: e = " + e);
                continue;
            }

            try {
                // If configure fails, the codec is released and the next one is tried. On success
                // the configured encoder is returned to the caller.
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Log.i(logTag, "configEncoder: info.getName()2 = " + codecInfo.getName());
                return encoder;
            } catch (Exception e) {
                Log.i(logTag, "configEncoder: ignored1 = " + e);
                encoder.release();
            }
        }
        Log.d(logTag, "configEncoder: null");

        return null;
    }

    /**
     * Caps the dominant side: for portrait output the height is checked against the supported
     * heights, otherwise the width against the supported widths. If the value is outside the
     * range, it becomes the range's upper bound and the other side is derived from aspectRatio.
     * For example, supported heights up to 1280 turn 1080x1920 into 720x1280.
     */
    private MediaFormat buildFormatForCapabilities(MediaCodecInfo.CodecCapabilities codecCapabilities) {
        int widthAlignment = 2;
        int heightAlignment = 2;


        if (codecCapabilities != null) {

            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            bitrateRange = videoCapabilities.getBitrateRange();
            widthAlignment = videoCapabilities.getWidthAlignment();
            heightAlignment = videoCapabilities.getHeightAlignment();

            Log.i(logTag, "compose BitrateRange = " + videoCapabilities.getBitrateRange());
            Log.i(logTag, "compose getSupportedFrameRates = " + videoCapabilities.getSupportedFrameRates());
            Log.i(logTag, "compose SupportedHeights = " + videoCapabilities.getSupportedHeights());
            Log.i(logTag, "compose SupportedWidths = " + videoCapabilities.getSupportedWidths());
            Log.i(logTag, "compose HeightAlignment = " + videoCapabilities.getHeightAlignment());
            Log.i(logTag, "compose Width Alignment = " + videoCapabilities.getWidthAlignment());

            Log.i(logTag, "compose width = " + resolution.width());
            Log.i(logTag, "compose height = " + resolution.height());

            if (resolution.height() > resolution.width()) {
                if (!videoCapabilities.getSupportedHeights().contains(resolution.height())) {
                    int maxSupportedHeight = videoCapabilities.getSupportedHeights().getUpper();
                    resolution.setHeight(maxSupportedHeight);
                    int width = (int) (resolution.height() * aspectRatio);
                    resolution.setWidth(width);
                }
            } else if (resolution.height() <= resolution.width()) {
                if (!videoCapabilities.getSupportedWidths().contains(resolution.width())) {
                    int maxSupportedWidth = videoCapabilities.getSupportedWidths().getUpper();
                    resolution.setWidth(maxSupportedWidth);
                    int height = (int) (resolution.width() / aspectRatio);
                    resolution.setHeight(height);
                }
            }

            // The bitrate is recomputed for the possibly reduced size and then clamped. Above the
            // codec's upper bound it drops to 80% of that bound.
            bitrate = calculateBitrate(resolution.width(), resolution.height());
            if (bitrateRange != null) {
                //最大比特率，最小比特率判断
                if (bitrate > bitrateRange.getUpper()) {
                    bitrate = (int) (0.8f * bitrateRange.getUpper());

                } else if (bitrate < bitrateRange.getLower()) {
                    bitrate = bitrateRange.getLower();
                }
            }
        }
        // Rounding down to the codec's alignment, with 2 as the default when no capabilities are
        // given; for example width 721 with alignment 2 becomes 720.
        if (resolution.width()%widthAlignment!=0){
            resolution.setWidth((resolution.width()/widthAlignment)*widthAlignment);
        }

        if (resolution.height()%heightAlignment!=0){
            resolution.setHeight((resolution.height()/heightAlignment)*heightAlignment);
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                resolution.width(),
                resolution.height());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    /**
     * Shrinks the current resolution field by one height alignment unit and derives the width from
     * aspectRatio. For example height 1920 with alignment 16 and ratio 0.5625 gives 1904 and 1071,
     * and width alignment 2 turns 1071 into 1070. Unlike the first candidate, a bitrate over the
     * upper bound is clamped to the bound itself.
     */
    private MediaFormat buildFormatWithStep(MediaCodecInfo.CodecCapabilities codecCapabilities, int step) {
        int widthAlignment = 2;
        int heightAlignment = 2;


        if (codecCapabilities != null) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            bitrateRange = videoCapabilities.getBitrateRange();
            widthAlignment = videoCapabilities.getWidthAlignment();
            heightAlignment = videoCapabilities.getHeightAlignment();


            resolution.setHeight(resolution.height() - heightAlignment);
            resolution.setWidth((int) (resolution.height() * aspectRatio));

            if (resolution.width()%widthAlignment!=0){
                resolution.setWidth((resolution.width()/widthAlignment)*widthAlignment);
            }

            if (resolution.height()%heightAlignment!=0){
                resolution.setHeight((resolution.height()/heightAlignment)*heightAlignment);
            }

            bitrate = calculateBitrate(resolution.width(), resolution.height());

            if (bitrateRange != null) {
                //最大比特率，最小比特率判断
                if (bitrate > bitrateRange.getUpper()) {
                    bitrate = bitrateRange.getUpper();
                } else if (bitrate < bitrateRange.getLower()) {
                    bitrate = bitrateRange.getLower();
                }
            }

            Log.i(logTag, "compose bitrate2 = " + bitrate);

        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                resolution.width(),
                resolution.height());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    /**
     * Converts each StickerFilter's rectangle from container pixels to output pixels, scaling x
     * and width by the width ratio and y and height by the height ratio. For example, a 540-wide
     * container with 1080-wide output doubles x = 100 to 200. Filter periods holding other filter
     * types are left as they are.
     */
    public void updateStickers() {

        for (int i = 0; i < stickerFilterList.getFilterPeriods().size(); i++) {
            if (stickerFilterList.getFilterPeriods().get(i).getFilter() instanceof StickerFilter) {
                StickerFilter stickerFilter = (StickerFilter) stickerFilterList.getFilterPeriods().get(i).getFilter();
                // 按输出分辨率与容器尺寸的比例换算贴纸位置和大小
                int startX = (int) (stickerFilter.getStickerX() * ((float) resolution.width() / containerWidth));
                int width = (int) (stickerFilter.getStickerWidth() * ((float) resolution.width() / containerWidth));
                int startY = (int) (stickerFilter.getStickerY() * ((float) resolution.height() / containerHeight));
                int height = (int) (stickerFilter.getStickerHeight() * ((float) resolution.height() / containerHeight));
                stickerFilter.setStickerRect(startX, startY, width, height);
            }
        }
    }

    /**
     * shutdownNow interrupts a running compose task and drops queued ones. The engine is released
     * only if the worker has already created it.
     */
    public void cancel() {
        getExecutor().shutdownNow();
        Log.d(logTag, "cancel: engine = " + engine);
        if (engine != null) {
            engine.release();
        }

    }

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onError(Exception exception);

    }

    /* 判断带宽大小 */
    private int calculateBitrate(int width, int height) {
        // Width * height * 12 is computed in double before the cast, so the int multiplication
        // cannot overflow midway. For example 1920x1080 gives 24,883,200.
        int result = (int) ((double) width * 12.0 * height);
        Log.i(logTag, "bitrate=" + result);
        return result;
    }

    /**
     * Only videoRatio is passed to the engine. ratioName is just stored.
     */
    public Mp4Composer setVideoRatio(String ratioName, float videoRatio){
        this.ratioName = ratioName;
        this.videoRatio = videoRatio;
        return this;
    }


    /**
     * Both times are passed unchanged to the engine.
     */
    public Mp4Composer setCutRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;

        return this;
    }

    public Mp4Composer setCrop(int cropWidth, int cropHeight) {
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;

        return this;
    }

    public Mp4Composer setContainerSize(int width, int height) {
        this.containerHeight = height;
        this.containerWidth = width;
        Log.d(logTag, "mpcontainerWidthAndHeight: height = " + height);
        Log.d(logTag, "mpcontainerWidthAndHeight: width = " + width);
        return this;
    }

    public Mp4Composer setStickers(List<StickerRenderBean> stickers) {
        this.stickers = stickers;
        return this;
    }

    public Mp4Composer setBackgroundColor(int backgroundColor){
        this.backgroundColor = backgroundColor;
        return this;
    }


    /**
     * A backgroundType of 2 (a picture) enables loading the background bitmap in
     * setBackgroundPath.
     */
    public Mp4Composer setRatioMode(int backgroundType, int ratioMode) {
        this.backgroundType = backgroundType;
        this.videoRatioMode = ratioMode;
        Log.d(logTag, "mVideoRatioMode: " +  " = " + videoRatioMode);
        return this;
    }

    public Mp4Composer setOriginVolume(float originVolume) {
        this.originVolume = originVolume;
        return this;
    }

    /**
     * assetPath is a path inside the app's assets. Returns null if the asset cannot be opened or
     * read.
     */
    public static Bitmap loadBitmap(Context context, String assetPath) {
        AssetManager am = context.getResources().getAssets();
        Bitmap bitmap = null;
        InputStream is;
        try {
            is = am.open(assetPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
