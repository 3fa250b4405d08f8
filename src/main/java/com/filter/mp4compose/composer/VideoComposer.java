/*
 * Decodes a list of video clips one at a time, draws each decoded frame through an OpenGL filter
 * chain onto an encoder's input surface, and passes the encoded output to a muxer. setUp must run
 * first: it starts the encoder, builds the decoder-side drawing surface with its filter lists and
 * background, and stores a surface ratio. Each stepPipeline call names a clip index. The first
 * time an index is seen, it opens that clip's extractor and a decoder, then queues samples and
 * drains decoded frames. drainDecoder places those frames on one timeline by adding the durations
 * of earlier clips. Decoder setup shrinks the requested width and height step by step until a
 * codec accepts the format, and release stops both codecs and sets the end flags.
 */
package com.filter.mp4compose.composer;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.bean.VideoBean;
import com.filter.more.filter.GlAdjustmentFilterList;
import com.filter.more.filter.GlFilter;
import com.filter.mp4compose.FillMode;
import com.filter.mp4compose.FillModeCustomItem;
import com.util.egl.DecoderOutputSurface;
import com.util.egl.EncoderSurface;
import com.util.egl.GlFilterList;
import com.util.egl.Resolution;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Fields fall into three groups: codec and surface handles created in setUp and stepPipeline,
 * flags that stop feeding and draining, and timeline values carried from one drained frame to the
 * next.
 */
class VideoComposer {

    /**
     * Clips in playback order; an index into this list is what stepPipeline receives, and earlier
     * entries' durations offset the timestamps of later clips.
     */
    private Vector<VideoBean> beanList;
    /**
     * Replaced by the current clip's extractor the first time stepPipeline sees each clip index.
     */
    private MediaExtractor extractor;
    /**
     * Track index whose samples feedDecoderInput accepts; samples of any other track are left in
     * the extractor.
     */
    private int beanIndex;
    /**
     * Input buffer array of the current decoder, fetched again whenever a new decoder is started,
     * because indexes from dequeueInputBuffer point into it.
     */
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] encoderOutputBuffers;
    public MediaCodec encoder;
    /**
     * inputDone means end of stream has been queued, finished means draining reached the clip's
     * end, released means release() has run; release() sets all three.
     */
    public boolean inputDone;
    public boolean finished;
    public boolean released;
    private final MuxRender muxRender;
    /**
     * Shared by drainDecoder and seekFast; its presentationTimeUs keeps the last dequeued buffer's
     * time between calls.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Set once from the encoder's first format change; a second change makes drainEncoder throw.
     */
    private MediaFormat outputFormat;


    private long seekStart;
    private long seekEnd;

    // Divides sample timestamps before they are queued to the decoder
    private final int timeDivisor;

    /**
     * Decoder for the current clip, created by stepPipeline on each clip switch.
     */
    public MediaCodec decoder;

    /**
     * Receives decoded frames through its SurfaceTexture and draws them through the filter lists
     * given to setUp.
     */
    private DecoderOutputSurface decoderSurface;

    /**
     * Wraps the encoder's input surface; swapBuffers submits a drawn frame at the time last given
     * to setPresentationTime.
     */
    private EncoderSurface encoderSurface;

    /**
     * The scale passed to setUp; the reduce helpers also use it as the width-per-height factor
     * when they shrink decoder sizes.
     */
    private float scale;
    /**
     * Holds the video surface ratio computed at the end of setUp.
     */
    private float aspectRatio;
    private float offset;
    private float cropOffset;
    private float outputHeight;
    private float outputWidth;
    private VideoBean currentBean;
    private boolean decoderStarted;
    private boolean encoderStarted;
    /**
     * Added to the exception messages from feeding and draining; stays empty when configDecoderV21
     * did not pick a codec by name.
     */
    private String decoderName = "";
    private String unusedName = "";
    /**
     * Timeline time in milliseconds of the last drawn frame; end-of-stream padding continues from
     * it in 30 ms steps.
     */
    private long ptsForRender = 0;
    /**
     * Clip index whose decoder is running; the starting value of -1 makes the first stepPipeline
     * call set up a clip.
     */
    private int currentIndex = -1;
    /**
     * Index of the following clip, passed to drawImageForSaving with each frame, or -1 for the
     * last clip.
     */
    private int nextIndex = -1;
    /**
     * Working size changed in place by the align and reduce helpers while a decoder format is
     * searched.
     */
    Resolution decoderResolution = new Resolution();
    /**
     * Sum in milliseconds of the durations of all clips before the one being drawn, rebuilt for
     * each drawn frame.
     */
    long preTotal = 0;
    /**
     * Set on the first encoder output buffer, so the muxer's tracks are added and it is started
     * just once.
     */
    private boolean muxerStarted = false;


    /**
     * Only stores its collaborators; no codec starts until setUp, which calls createInputSurface
     * and so needs an encoder that is already configured.
     */
    VideoComposer(
            MediaCodec encoder,
            MediaExtractor extractor,
            int beanIndex,
            MuxRender muxRender,
            Vector<VideoBean> beanList,
            int timeDivisor
    ) {

        this.beanList = beanList;
        this.extractor = extractor;
        this.beanIndex = beanIndex;
        this.encoder= encoder;
        this.muxRender = muxRender;
        this.timeDivisor = timeDivisor;
    }

    /**
     * Must run before stepPipeline: it creates the encoder input surface, starts the encoder and
     * builds the decoder surface that every later decoder draws into.
     */
    void setUp(
            GlFilter mainFilter,
            GlFilterList filterList,
            GlFilterList fxFilterList,
            GlFilterList artFxFilterList,
            GlFilterList imageFilterList,
            GlFilterList transitionFilterList,
            GlFilterList stickerFilterList,
            GlAdjustmentFilterList adjustmentFilterList,
            Resolution outputResolution,
            FillMode fillMode,
            FillModeCustomItem customFillModeItem,
            boolean flipHorizontal, boolean flipVertical, float scale, float aspectRatio, int backgroundColor, int backgroundType, int ratioMode, String backgroundPath, Bitmap backgroundBitmap) {
        // createInputSurface is valid only between configure and start, so the surface is wrapped
        // before encoder.start(); making it current first gives the GL setup below a current
        // context.
        encoderSurface = new EncoderSurface(encoder.createInputSurface());
        encoderSurface.makeCurrent();
        encoder.start();
        encoderStarted = true;
        encoderOutputBuffers = encoder.getOutputBuffers();
        decoderSurface = new DecoderOutputSurface(mainFilter, filterList);

        decoderSurface.setStickerFilterList(stickerFilterList);

        // The transition list receives the same clip list that this composer steps through.
        transitionFilterList.setVideoBeanList(beanList);
        Log.d("VComposer", "setUp: transitionFilterList = " + transitionFilterList);
        decoderSurface.setTransitionFilterList(transitionFilterList);
        decoderSurface.setFxFilterList(fxFilterList);
        decoderSurface.setArtFxFilterList(artFxFilterList);
        decoderSurface.setImageFilterList(imageFilterList);

        decoderSurface.setAdjustmentFilterList(adjustmentFilterList);

        decoderSurface.setOutputResolution(outputResolution);
        // The input size is fixed at 540x960 here, whatever the clips' own sizes are.
        decoderSurface.setInputResolution(new Resolution(540, 960));
        decoderSurface.setFillMode(fillMode);
        decoderSurface.setFillModeCustomItem(customFillModeItem);

        decoderSurface.setFlipVertical(flipVertical);
        decoderSurface.setFlipHorizontal(flipHorizontal);

        // The order is kept here: every setter first, then setup(), then setPreviewSize with the
        // output size.
        decoderSurface.setup();

        decoderSurface.setPreviewSize(outputResolution.width(), outputResolution.height());

        // Color channels arrive as ints from 0 to 255 and are scaled to the 0 to 1 range; for
        // example 0xFF336699 gives 0.2, 0.4 and 0.6, and alpha is forced to 1.
        float colorR = Color.red(backgroundColor);
        float colorG = Color.green(backgroundColor);
        float colorB = Color.blue(backgroundColor);
        decoderSurface.getTestFilter().setBackgroundColor(colorR / 255, colorG / 255, colorB / 255, 1.0f);
        // Both rectangles start as the full frame; handleRatio resets them before each drawn
        // frame.
        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.0f, 1.0f, 1.0f);
        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.0f, 1.0f, 1.0f);
        decoderSurface.getTestFilter().setBackgroundType(backgroundType);
        decoderSurface.getTestFilter().setRatioMode(ratioMode);
        // Only background type 2 hands the bitmap to the filter.
        if (backgroundType == 2) {
            decoderSurface.getTestFilter().setBitmap(backgroundBitmap);
        }

        int outHeight = outputResolution.height();
        int outWidth = outputResolution.width();
        // Ratio of the video surface within the output frame
        float videoSurfaceRatio;
        // For a 720x1280 output: scale 2 gives 360/1280 = 0.28125; scale 1 gives the short side
        // over the long side, 0.5625; scale 0.5 gives 640/720, about 0.889.
        if (scale > 1.0f) {
            videoSurfaceRatio = ((float) outWidth / scale) / outHeight;
        } else if (scale == 1.0f) {
            if (outWidth >= outHeight) {
                videoSurfaceRatio = (float) outHeight / outWidth;
            } else if (outWidth < outHeight) {
                videoSurfaceRatio = (float) outWidth / outHeight;
            } else {
                videoSurfaceRatio = 0.0f;
            }
        } else if (scale < 1.0f) {
            videoSurfaceRatio = (float) outHeight * scale / outWidth;
        } else {
            // Reached only when scale is NaN, because every other float value falls into one of
            // the three branches above.
            videoSurfaceRatio =0;
        }


        offset = 0.0f;
        cropOffset = 0.0f;

        // Stored for drainDecoder, which passes these values to handleRatio before every drawn
        // frame.
        this.aspectRatio = videoSurfaceRatio;
        this.outputHeight = outHeight;
        this.outputWidth = outWidth;
        this.scale = scale;

    }

    // Sets the video and output regions of the background filter for the clip's ratio and rotation
    private void handleRatio(float videoSurfaceRatio, float outputSurfaceRatio, float scale, float outputWidth, float outputHeight, int rotation) {
        // A zero first ratio leaves both rectangles as they were last set.
        if (videoSurfaceRatio == 0f) {
            return;
        }
        // Branches first on whether the output ratio is below, equal to or above 1, then on the
        // video ratio. Each case centers one rectangle on 0.5 with extent videoScale and the other
        // with extent outputScale.
        if (outputSurfaceRatio < 1.0f) {
            if (videoSurfaceRatio >= outputSurfaceRatio) {
                if (videoSurfaceRatio < 1.0f) {

                    // Example: outputWidth 720, outputHeight 1280, output ratio 0.5625 and scale 1
                    // give videoScale 0.316 and outputScale about 3.16. At rotation 0 the video
                    // spans 0.342 to 0.658 across, and the background runs past 0 to 1 on the
                    // other axis.
                    float videoScale = outputWidth * outputSurfaceRatio / outputHeight / scale;
                    float outputScale = outputHeight * scale / outputSurfaceRatio / outputWidth;

                    // Quarter turns swap which axis is narrowed; a rotation other than 0, 90, 180
                    // or 270 sets neither rectangle.
                    if (rotation == 90 || rotation == 270) {
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                    }
                    if (rotation == 0 || rotation == 180) {
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                    }

                } else if (videoSurfaceRatio >= 1.0f) {
                    // Same placement with scale moved: here videoScale grows and outputScale
                    // shrinks as scale grows.
                    float videoScale = outputWidth * scale * outputSurfaceRatio / outputHeight;
                    float outputScale = outputHeight / outputSurfaceRatio / outputWidth / scale;


                    if (rotation == 90 || rotation == 270) {
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                    }
                    if (rotation == 0 || rotation == 180) {
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                    }


                }

            } else if (videoSurfaceRatio < outputSurfaceRatio) {

                // Video ratio below the output ratio: compared with the branch above, the axes are
                // swapped, so at rotation 0 the video is narrowed on the second axis.
                float videoScale = outputHeight * scale / outputSurfaceRatio / outputWidth;
                float outputScale = outputWidth * outputSurfaceRatio / outputHeight / scale;

                if (rotation == 90 || rotation == 270) {
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                }
                if (rotation == 0 || rotation == 180) {
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                }
            }

        } else if (outputSurfaceRatio == 1.0f) {
            // Square output with a wide or square video uses the same formulas, with
            // outputSurfaceRatio equal to 1.
            if (videoSurfaceRatio >= 1.0f) {

                float videoScale = outputWidth * scale * outputSurfaceRatio / outputHeight;
                float outputScale = outputHeight / outputSurfaceRatio / outputWidth / scale;

                if (rotation == 90 || rotation == 270) {
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                }
                if (rotation == 0 || rotation == 180) {
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                }


            } else if (videoSurfaceRatio < 1.0f) {
                // One value sizes both rectangles here. For example, outputHeight 1000,
                // outputWidth 800 and scale 0.5 give videoScale 0.625, spanning 0.1875 to 0.8125.
                float videoScale = outputHeight * scale / outputWidth;
                Log.d("VComposer", "handleRatio: scale = " + scale);
                Log.d("VComposer", "handleRatio: videoScale = " + videoScale);

                if (rotation == 90 || rotation == 270) {
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                }
                if (rotation == 0 || rotation == 180) {
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                }


            }

        } else if (outputSurfaceRatio > 1.0f) {
            // For an output ratio above 1, the three video cases (above, below and exactly 1)
            // cover every non-NaN value.
            if (videoSurfaceRatio > 1.0f) {

                float videoScale = outputWidth * scale * outputSurfaceRatio / outputHeight;
                float outputScale = outputHeight / outputSurfaceRatio / outputWidth / scale;

                if (rotation == 90 || rotation == 270) {
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                }
                if (rotation == 0 || rotation == 180) {
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                }

            } else if (videoSurfaceRatio < 1.0f) {

                // Example: outputHeight and outputWidth 1000, scale 1 and output ratio 2 give
                // videoScale 0.5 and outputScale 2. At rotation 0 the video spans 0.25 to 0.75 on
                // the second axis, and the background spans -0.5 to 1.5 across.
                float videoScale = outputHeight * scale / outputSurfaceRatio / outputWidth;
                float outputScale = outputWidth * outputSurfaceRatio / outputHeight / scale;
                if (rotation == 90 || rotation == 270) {
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, 0.5f + videoScale / 2, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                }
                if (rotation == 0 || rotation == 180) {
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, 0.5f + videoScale / 2);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                }

            } else if (videoSurfaceRatio == 1.0f) {

                // A square video here uses outputScale for the video rectangle and the output
                // ratio itself for the background rectangle.
                float outputScale = outputHeight / outputSurfaceRatio / outputWidth / scale;
                if (rotation == 90 || rotation == 270) {
                    decoderSurface.getTestFilter().setVideoRect(0.5f - outputScale / 2, 0.0f, 0.5f + outputScale / 2, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - outputSurfaceRatio / 2, 1.0f, 0.5f + outputSurfaceRatio / 2);
                }
                if (rotation == 0 || rotation == 180) {
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - outputScale / 2, 1.0f, 0.5f + outputScale / 2);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - outputSurfaceRatio / 2, 0.0f, 0.5f + outputSurfaceRatio / 2, 1.0f);
                }
            }

        }

    }


    /**
     * Moves clip videoBeanIndex forward by one round. On a new index it prepares that clip and a
     * decoder, then queues every sample the decoder can take and drains at most one decoded
     * buffer. Returns true if any sample was queued or any decoder output was handled.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    boolean stepPipeline(int videoBeanIndex) {
        boolean busy = false;
        int status;

        // A clip switch is detected by index alone; calling again with the same index just
        // continues feeding and draining.
        if (currentIndex != videoBeanIndex) {
            currentIndex = videoBeanIndex;

            VideoBean videoBean = beanList.get(videoBeanIndex);
            videoBean.prepareExtractor();
            videoBean.prepareVideoFormat();
            currentBean = videoBean;

            // nextIndex goes to drawImageForSaving with every frame; -1 marks the last clip.
            if (videoBeanIndex + 1 < beanList.size()) {
                nextIndex = videoBeanIndex + 1;
            } else {
                nextIndex = -1;
            }

            extractor = videoBean.getExtractor();


            MediaFormat videoFormat = videoBean.getVideoFormat();

            // The capability-guided search needs the API 21 MediaCodecList; older devices use the
            // fixed 16-pixel alignment path. Each call wraps the decoder surface's SurfaceTexture
            // in a new Surface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                decoder = configDecoderV21(videoFormat, new Surface(decoderSurface.getSurfaceTexture()));
            } else {
                decoder = configDecoder(videoFormat, new Surface(decoderSurface.getSurfaceTexture()));
            }


            // When the search returns null, a type-based decoder is tried with the same format
            // object, which the search may have changed; any failure here is rethrown as
            // IllegalStateException.
            if (decoder == null) {

                try {
                    decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
                    decoder.configure(videoFormat, new Surface(decoderSurface.getSurfaceTexture()), null, 0);
                } catch (Exception e) {
                    Log.d("VComposer", "stepPipeline: exception = " + e);


                    throw new IllegalStateException(e);
                }

                Log.d("VComposer", "stepPipeline: decoder configure finish ");
            }

            // getInputBuffers is called after start(), and the array is refreshed because
            // feedDecoderInput indexes into it.
            decoder.start();
            decoderStarted = true;

            decoderInputBuffers = decoder.getInputBuffers();


            // The start time is multiplied by 1000 into the microseconds that seekTo expects, so
            // 1500 becomes 1,500,000.
            long startSeekTime = videoBean.getStartTimeInURL() * 1000L;
            seekFast(startSeekTime, extractor);
        }


        // feedDecoderInput returns 2 for each queued sample and 0 otherwise. The loop therefore
        // fills every free input buffer and stops when no buffer is free, another track's sample
        // is next, or the stream has ended.
        while ((status = feedDecoderInput()) != 0) {
            busy = true;
        }

        // drainDecoder returns 1 after a format or buffer change, which is retried at once. It
        // returns 2 after handling a buffer and 0 when nothing is ready, and both end the loop, so
        // at most one buffer is handled per call.
        do {
            status = drainDecoder(videoBeanIndex);

            if (status != 0) {
                busy = true;
            }
        } while (status == 1);


        return busy;
    }

    /**
     * Searches the decoders that handle the mime type, shrinks the format until one reports
     * support, and configures it for the render surface. Returns the first codec that configures,
     * or null when none does, in which case stepPipeline falls back to a type-based decoder.
     */
    private MediaCodec configDecoderV21(MediaFormat videoFormat, Surface renderSurface) {
        if (videoFormat == null || renderSurface == null) {
            return null;
        }

        MediaCodec decoder = null;

        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        Log.d("VComposer", "configDecoderV21: width = " + width);
        Log.d("VComposer", "configDecoderV21: height = " + height);
        String mime = videoFormat.getString(MediaFormat.KEY_MIME);
        // Determine which decoder to use based on the file type
        MediaCodecInfo decoderInfo = null;

        // REGULAR_CODECS lists only the codecs meant for normal playback.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();

        if (mime.startsWith("video/")) {
            if (videoFormat.containsKey(MediaFormat.KEY_WIDTH) && videoFormat.containsKey(MediaFormat.KEY_HEIGHT)) {

                float videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                float videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // Stored before any size reduction, so it keeps the source proportions, for
                // example 1920/1080, about 1.778.
                videoFormat.setFloat("mpx-dar", videoWidth / videoHeight);

            }
        }

        int length = 0;

        length = codecInfos.length;
        for (int i = 0; i < length; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            MediaCodecInfo.CodecCapabilities capabilities;

            // getCapabilitiesForType throws for codecs that do not handle this type, and those
            // codecs are skipped.
            try {
                capabilities = codecInfo.getCapabilitiesForType(mime);
                Log.d("VComposer", "configDecoderV21: info.getName = " + codecInfo.getName());
            } catch (Exception e) {
                continue;
            }

            if (codecInfo.isEncoder()) {
                Log.d("VComposer", "configDecoderV21: 2");
                continue;
            }

            // Each candidate starts again from the source size, because earlier candidates'
            // reductions change decoderResolution in place.
            decoderResolution.setWidth(width);
            decoderResolution.setHeight(height);

            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            videoFormat = alignWidthAndHeightV12(videoFormat, capabilities, codecInfo, decoderResolution);

            int count = 0;

            // Shrinks until isFormatSupported accepts the format; after more than 1000 rounds the
            // codec is taken anyway.
            while (true) {

                try {

                    if (capabilities.isFormatSupported(videoFormat) || count > 1000) {
                        decoderInfo = codecInfo;
                        break;
                    }
                    videoFormat = recreateFormatByReduceV21(videoFormat, capabilities, codecInfo, decoderResolution, scale);

                } catch (Exception e) {
                    Log.d("VComposer", "configDecoderV21: while2");
                    videoCapabilities = capabilities.getVideoCapabilities();

                    while (true) {
                        if (videoCapabilities.isSizeSupported(decoderResolution.width(), decoderResolution.height()) || count > 400) {
                            decoderInfo = codecInfo;
                            break;
                        }
                        videoFormat = recreateFormatByReduceV21(videoFormat, capabilities, codecInfo, decoderResolution, scale);
                        count++;
                    }
                    break;
                }
                count++;
            }


            // If configure fails, the codec is created again with the source size scaled to 0.5,
            // then 0.3, then 0.1 (1920x1080 gives 960x540, 576x324 and 192x108); if all of these
            // fail, the next codec is tried.
            try {
                decoder = MediaCodec.createByCodecName(decoderInfo.getName());
                decoderName = decoderInfo.getName();
                videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                Log.d("VComposer", "configDecoderV21: format.getInteger(MediaFormat.KEY_WIDTH); = " + videoFormat.getInteger(MediaFormat.KEY_WIDTH));
                Log.d("VComposer", "configDecoderV21: format.getInteger(MediaFormat.KEY_HEIGHT); = " + videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
                Log.d("VComposer", "configDecoderV21: configure");
                decoder.configure(videoFormat, renderSurface, null, 0);

            } catch (Exception e1) {
                Log.d("VComposer", "configDecoderV21: configure exception1 " + e1);
                if (decoder != null) decoder.release();
                try {
                    videoFormat.setInteger(MediaFormat.KEY_WIDTH, (int) (width * 0.5));
                    videoFormat.setInteger(MediaFormat.KEY_HEIGHT, (int) (height * 0.5));
                    decoder = MediaCodec.createByCodecName(decoderInfo.getName());
                    decoder.configure(videoFormat, renderSurface, null, 0);
                } catch (Exception e2) {
                    Log.d("VComposer", "configDecoderV21: configure exception2 " + e2);
                    if (decoder != null) decoder.release();
                    try {
                        videoFormat.setInteger(MediaFormat.KEY_WIDTH, (int) (width * 0.3));
                        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, (int) (height * 0.3));
                        decoder = MediaCodec.createByCodecName(decoderInfo.getName());
                        decoder.configure(videoFormat, renderSurface, null, 0);
                    } catch (Exception e3) {
                        Log.d("VComposer", "configDecoderV21: configure exception3 " + e3);
                        if (decoder != null) decoder.release();
                        try {
                            videoFormat.setInteger(MediaFormat.KEY_WIDTH, (int) (width * 0.1));
                            videoFormat.setInteger(MediaFormat.KEY_HEIGHT, (int) (height * 0.1));
                            decoder = MediaCodec.createByCodecName(decoderInfo.getName());
                            decoder.configure(videoFormat, renderSurface, null, 0);
                        } catch (Exception e4) {
                            if (decoder != null) decoder.release();
                            continue;
                        }
                    }
                }
            }

            // Any codec that configured is returned here, ending the search.
            if (decoder != null) {
                return decoder;
            }
        }


        return null;
    }

    /**
     * Path for devices before API 21: aligns the source size to 16 pixels, then retries
     * createDecoderByType and configure. After each failure it shrinks the format through
     * recreateFormatByReduce, for at most 400 attempts.
     */
    private MediaCodec configDecoder(MediaFormat videoFormat, Surface renderSurface) {
        if (videoFormat == null || renderSurface == null) {
            return null;
        }

        MediaCodec decoder = null;

        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        videoFormat.getString(MediaFormat.KEY_MIME);


        decoderResolution.setWidth(width);
        decoderResolution.setHeight(height);

        videoFormat = alignWidthAndHeight(videoFormat, decoderResolution);

        int count = 0;


        while (count < 400) {

            try {
                Log.d("VComposer", "configDecoder: configure ");
                decoder = MediaCodec.createDecoderByType(
                        videoFormat.getString(MediaFormat.KEY_MIME));

                decoder.configure(videoFormat, renderSurface, null, 0);
            } catch (Exception e) {
                // A codec that was created but failed to configure is released before the next
                // attempt.
                if (decoder != null) {
                    decoder.release();
                }
                Log.d("VComposer", "configDecoder: e " + e + " toString: " + e.toString());
                videoFormat = recreateFormatByReduce(videoFormat, decoderResolution, scale);

                if (count >= 400) {
                    throw new RuntimeException(e);
                }
                count++;
                continue;
            }
            break;

        }

        return decoder;
    }

    /**
     * Shrinks the working size by one step for this codec. Writes the new size, a matching bitrate
     * and the codec's first supported type into the format. With null capabilities the format is
     * returned unchanged.
     */
    private MediaFormat recreateFormatByReduceV21(MediaFormat videoFormat, MediaCodecInfo.CodecCapabilities capabilities, MediaCodecInfo decoderInfo, Resolution decoderResolution, float scale) {
        if (capabilities != null) {

            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();

            int widthAlignment = videoCapabilities.getWidthAlignment();
            int heightAlignment = videoCapabilities.getHeightAlignment();

            // If the longer side is outside the codec's supported range, it is set to the top of
            // that range and the other side is derived through scale.
            if (decoderResolution.height() > decoderResolution.width()) {
                if (!videoCapabilities.getSupportedHeights().contains(decoderResolution.height())) {
                    decoderResolution.setHeight(videoCapabilities.getSupportedHeights().getUpper());
                    decoderResolution.setWidth((int) (decoderResolution.height() * scale));
                }
            } else if (decoderResolution.height() <= decoderResolution.width()) {
                if (!videoCapabilities.getSupportedWidths().contains(decoderResolution.width())) {
                    decoderResolution.setWidth(videoCapabilities.getSupportedWidths().getUpper());
                    decoderResolution.setHeight((int) (decoderResolution.width() / scale));
                }
            }

            // Takes one alignment step off the height, sets width to height times scale, and
            // rounds both down to the alignments. For example, height 1920, alignments of 2 and
            // scale 0.5625 give 1918 and 1078.875, so 1078x1918.
            decoderResolution.setHeight(decoderResolution.height() - heightAlignment);
            decoderResolution.setWidth((int) (decoderResolution.height() * scale));

            decoderResolution.setWidth(decoderResolution.width() / widthAlignment * widthAlignment);
            decoderResolution.setHeight(decoderResolution.height() / heightAlignment * heightAlignment);
            int bitrate = calculateBitrate(decoderResolution.width(), decoderResolution.height());
            // A bitrate above the codec's range becomes 75% of its upper bound; a bitrate below it
            // becomes the lower bound. For example, 1078x1918 gives 24,811,248, which stays as is
            // if it is inside the range.
            if (bitrateRange != null) {
                if (bitrate > bitrateRange.getUpper()) {
                    bitrate = (int) ((float) bitrateRange.getUpper() * 0.75f);
                } else if (bitrate < bitrateRange.getLower()) {
                    bitrate = bitrateRange.getLower();
                }
            }
            Log.d("VComposer", "configDecoderV21: recreateFormatByReduceV21: decoderResolution.height = " + decoderResolution.height());
            Log.d("VComposer", "configDecoderV21: recreateFormatByReduceV21: decoderResolution.width = " + decoderResolution.width());
            Log.d("VComposer", "configDecoderV21: recreateFormatByReduceV21: bitrate = " + bitrate);

            videoFormat.setInteger(MediaFormat.KEY_HEIGHT, decoderResolution.height());
            videoFormat.setInteger(MediaFormat.KEY_WIDTH, decoderResolution.width());
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoFormat.setString(MediaFormat.KEY_MIME, decoderInfo.getSupportedTypes()[0]);
            return videoFormat;

        } else {
            return videoFormat;
        }
    }

    /**
     * First size for a candidate codec. A shortest side from 1080 to 2159 is scaled by 0.4, and
     * 2160 or more by 0.2; then both sides are rounded down to the codec alignments. For example,
     * 1920x1080 and 3840x2160 both become 768x432 with alignment 16, at bitrate 3,981,312.
     */
    private MediaFormat alignWidthAndHeightV12(MediaFormat videoFormat, MediaCodecInfo.CodecCapabilities capabilities, MediaCodecInfo decoderInfo, Resolution decoderResolution) {

        if (capabilities != null) {

            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();

            int widthAlignment = videoCapabilities.getWidthAlignment();
            int heightAlignment = videoCapabilities.getHeightAlignment();

            int smallLength = Math.min(decoderResolution.width(), decoderResolution.height());
            Log.d("VComposer", "alignWidthAndHeightV12: decoderResolution.width() = " + decoderResolution.width());
            Log.d("VComposer", "alignWidthAndHeightV12: decoderResolution.height() = " + decoderResolution.height());
            if (smallLength >= 1080 && smallLength < 2160) {
                decoderResolution.setWidth((int) (decoderResolution.width() * 0.4));
                decoderResolution.setHeight((int) (decoderResolution.height() * 0.4));
            } else if (smallLength >= 2160) {
                decoderResolution.setWidth((int) (decoderResolution.width() * 0.2f));
                decoderResolution.setHeight((int) (decoderResolution.height() * 0.2f));
            }

            decoderResolution.setWidth(decoderResolution.width() / widthAlignment * widthAlignment);
            decoderResolution.setHeight(decoderResolution.height() / heightAlignment * heightAlignment);
            int bitrate = calculateBitrate(decoderResolution.width(), decoderResolution.height());
            // Same bitrate limit as in recreateFormatByReduceV21.
            if (bitrateRange != null) {
                if (bitrate > bitrateRange.getUpper()) {
                    bitrate = (int) ((float) bitrateRange.getUpper() * 0.75f);
                } else if (bitrate < bitrateRange.getLower()) {
                    bitrate = bitrateRange.getLower();
                }
            }
            Log.d("VComposer", "configDecoderV21: alignWidthAndHeightV12: widthAlignment = " + widthAlignment);
            Log.d("VComposer", "configDecoderV21: alignWidthAndHeightV12: heightAlignment = " + heightAlignment);

            videoFormat.setInteger(MediaFormat.KEY_HEIGHT, decoderResolution.height());
            videoFormat.setInteger(MediaFormat.KEY_WIDTH, decoderResolution.width());
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            Log.d("VComposer", "configDecoderV21: bitrate = " + bitrate);
            videoFormat.setString(MediaFormat.KEY_MIME, decoderInfo.getSupportedTypes()[0]);
            return videoFormat;
        } else {
            return videoFormat;
        }
    }


    /**
     * Shrink step for devices before API 21: height drops by 2, width becomes height times scale,
     * and both are rounded down to even numbers. For example, height 1280 and scale 0.5625 give
     * 1278 and 718.875, so 718x1278.
     */
    private MediaFormat recreateFormatByReduce(MediaFormat videoFormat, Resolution decoderResolution, float scale) {
        decoderResolution.setHeight(decoderResolution.height() - 2);
        decoderResolution.setWidth((int) (decoderResolution.height() * scale));

        decoderResolution.setWidth(decoderResolution.width() / 2 * 2);
        decoderResolution.setHeight(decoderResolution.height() / 2 * 2);
        int bitrate = calculateBitrate(decoderResolution.width(), decoderResolution.height());
        Log.d("VComposer", "recreateFormatByReduce: height = " + decoderResolution.height());
        Log.d("VComposer", "recreateFormatByReduce: width = " + decoderResolution.width());
        Log.i("VComposer", "compose bitrate2 = " + bitrate);

        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, decoderResolution.height());
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, decoderResolution.width());
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        return videoFormat;
    }

    /**
     * Rounds both sides down to multiples of 16 without asking the codec; for example, 1080x1920
     * becomes 1072x1920 at bitrate 24,698,880.
     */
    private MediaFormat alignWidthAndHeight(MediaFormat videoFormat, Resolution decoderResolution) {
        int widthAlignment = 16;
        int heightAlignment = 16;


        decoderResolution.setWidth(decoderResolution.width() / widthAlignment * widthAlignment);
        decoderResolution.setHeight(decoderResolution.height() / heightAlignment * heightAlignment);
        int bitrate = calculateBitrate(decoderResolution.width(), decoderResolution.height());


        Log.d("VComposer", "configDecoderV21: alignWidthAndHeightV12: widthAlignment = " + widthAlignment);
        Log.d("VComposer", "configDecoderV21: alignWidthAndHeightV12: heightAlignment = " + heightAlignment);

        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, decoderResolution.height());
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, decoderResolution.width());
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        return videoFormat;
    }

    /**
     * Returns width times height times 12; for example, 1280x720 gives 11,059,200. The cast from
     * double to int limits larger results to Integer.MAX_VALUE.
     */
    private int calculateBitrate(int videoWidth, int videoHeight) {

        int bitrate = (int) ((double) videoWidth * 12.0 * (double) videoHeight);
        Log.i("VComposer", "bitrate=" + bitrate);
        return bitrate;
    }


    /**
     * Seeks the extractor to the sync sample at or before startTime, in microseconds. An exact hit
     * returns startTime. Otherwise it seeks again and, while the extractor reports no current
     * sample, feeds input and drops decoded output without drawing it, then returns 0;
     * stepPipeline does not use the result.
     */
    private long seekFast(long startTime, MediaExtractor metaExtractor) {
        metaExtractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        if (metaExtractor.getSampleTime() == startTime) {
            return startTime;
        }
        metaExtractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        while (metaExtractor.getSampleTime() < 0) {
            feedDecoderInput();
            // Zero timeout, so this call does not block on the decoder.
            final int index = decoder.dequeueOutputBuffer(bufferInfo, 0);
            if (index > 0) {
                decoder.releaseOutputBuffer(index, false);
            }
        }
        Log.d("VComposer", "exact fastseek match:       " + metaExtractor.getSampleTime());

        return 0;
    }


    boolean isFinished() {
        return finished;
    }


    /**
     * Releases the surfaces first, then the decoder and the encoder; errors from stopping or
     * releasing a codec are swallowed. The flags set at the end make feedDecoderInput and
     * drainDecoder return 0 from then on.
     */
    void release() {

        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface.setReleased(true);
        }
        Log.d("VComposer", "release1: ");
        if (encoderSurface != null) {
            Log.d("VComposer", "release1: encoderSurface");
            encoderSurface.release();
            encoderSurface = null;
        }

        if (decoder != null) {
            try {
                if (decoderStarted) {
                    Log.d("VComposer", "release1: decoder ");
                }
                decoder.stop();

                decoder.release();

                decoder = null;

            } catch (Exception e) {
            }
        }

        // The encoder is stopped only if setUp started it.
        if (encoder != null && encoderStarted) {
            try {
                encoder.stop();
                encoder.release();
            } catch (Exception ignored) {
            }
        }


        finished = true;
        released = true;
        inputDone = true;
    }

    /**
     * Feeds the next sample of the extractor into the decoder.
     *
     * @return 2 if a sample was queued, otherwise 0.
     */
    private int feedDecoderInput() {
        if (inputDone) {
            return 0;
        }
        // A negative track index means the extractor has no samples left.
        int trackIndex = extractor.getSampleTrackIndex();
        // A sample from another track stays unread, so the caller's loop stops here.
        if (trackIndex >= 0 && trackIndex != beanIndex) {
            return 0;
        }

        int index;
        try {
            // Zero timeout: with no free input buffer this returns at once with a negative index.
            index = decoder.dequeueInputBuffer(0);
        } catch (Exception e) {
            throw new IllegalStateException("decoder:" + decoderName, e);
        }

        if (index < 0) {
            return 0;
        }

        // End of data: an empty buffer flagged END_OF_STREAM is queued, and inputDone makes every
        // later call return 0.
        if (trackIndex < 0) {
            inputDone = true;
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        int size = extractor.readSampleData(decoderInputBuffers[index], 0);
        boolean isKeyframe = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        // For example, with timeDivisor 2 a sample at 1,000,000 µs is queued at 500,000 µs.
        long presentationTime = extractor.getSampleTime();
        try {
            decoder.queueInputBuffer(
                    index, 0, size, presentationTime / timeDivisor,
                    isKeyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        } catch (Exception e) {
            throw new IllegalStateException("decoder:" + decoderName, e);
        }
        // The extractor moves on only after a successful queue; if queueing throws, the sample
        // stays current.
        extractor.advance();
        return 2;
    }

    /**
     * Takes one output buffer from the decoder and renders it through the decoder surface
     * into the encoder's input surface.
     *
     * @return 1 if the call should be repeated, 2 if a buffer was handled, otherwise 0.
     */
    private int drainDecoder(int videoBeanIndex) {
        // Once finished is set, this composer drains nothing more.
        if (finished) {
            return 0;
        }

        Log.d("VComposer", "drainDecoder: bufferInfo.pts = " + bufferInfo.presentationTimeUs);

        int result = decoder.dequeueOutputBuffer(bufferInfo, 0);
        Log.d("VComposer", "drainDecoder: bufferInfo.result = " + result);
        switch (result) {
            // Format and buffer changes return 1, so stepPipeline dequeues again at once.
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d("VComposer", "drainDecoder: BUFFER_FLAG_END_OF_STREAM PTS_FOR_RENDER = " + ptsForRender);
            Log.d("VComposer", "drainDecoder: BUFFER_FLAG_END_OF_STREAM videoBeanList.get(videoBeanIndex).getEndTime() = " + beanList.get(videoBeanIndex).getEndTime());
            // Pads the end when the clip's end time is more than 200 ms past the last drawn frame,
            // adding one frame every 30 ms. For example, end 5000 and last 4700 give 10 frames at
            // 4730 to 5000, each stamped as ms times 1,000,000 in nanoseconds.
            if (beanList.get(videoBeanIndex).getEndTime() - ptsForRender > 200) {
                int frameCount = (int) (beanList.get(videoBeanIndex).getEndTime() - ptsForRender) / 30;
                for (int i = 0; i < frameCount; i++) {
                    ptsForRender = ptsForRender + 30;

                    decoderSurface.drawImageForSaving(ptsForRender, beanList, nextIndex);
                    Log.d("VComposer", "drainDecoder: BUFFER_FLAG_END_OF_STREAM preTotal = " + preTotal);
                    Log.d("VComposer", "drainDecoder: BUFFER_FLAG_END_OF_STREAM PTS_FOR_RENDER = " + ptsForRender);


                    encoderSurface.setPresentationTime(ptsForRender * 1000L * 1000L);
                    encoderSurface.swapBuffers();
                }
            }
            // Size 0 means the end-of-stream buffer itself is released without drawing.
            finished = true;
            bufferInfo.size = 0;
        }

        // The clip's end time is multiplied by 1000 to compare in microseconds; a buffer at or
        // past it ends the clip.
        if (bufferInfo.presentationTimeUs >= (beanList.get(videoBeanIndex).getEndTimeInURL() * 1000L)) {
            finished = true;
            return 0;
        }

        boolean doRender = (bufferInfo.size > 0);


        // Passing true hands the frame to the decoder surface's SurfaceTexture; the await and draw
        // calls below come after it.
        decoder.releaseOutputBuffer(result, true);

        if (doRender && (decoderSurface != null && encoderSurface != null)) {

            // preTotal is rebuilt for each frame from the durations of all earlier clips.
            preTotal = 0;
            for (int i = 0; i < videoBeanIndex; i++) {
                preTotal += beanList.get(i).getDuration();
            }
            // The rectangles are recomputed before each draw from the clip's original ratio and
            // rotation and the values stored by setUp.
            handleRatio(scale, beanList.get(videoBeanIndex).getOriginalRatio(), aspectRatio, outputHeight, outputWidth, beanList.get(videoBeanIndex).getRotation());

            // Timeline time in ms is clip time plus earlier clips minus this clip's start. For
            // example, clip 1, clip 0 lasting 3000 ms, start 1000 ms and a buffer at 1,500,000 µs
            // give 3500 ms, and the encoder gets 3,500,000,000 ns.
            ptsForRender = (bufferInfo.presentationTimeUs + preTotal * 1000L - beanList.get(videoBeanIndex).getStartTimeInURL() * 1000L) / 1000L;
            Log.d("VComposer", "drainDecoder: PTS_FOR_RENDER = " + ptsForRender);
            decoderSurface.awaitNewImageForSaving(0);
            Log.d("VComposer", "drainDecoder: awaitNewImageForSaving = " + videoBeanIndex);
            decoderSurface.drawImageForSaving(ptsForRender, beanList, nextIndex);
            Log.d("VComposer", "drainDecoder: drawImageForSaving = " + videoBeanIndex);

            encoderSurface.setPresentationTime((bufferInfo.presentationTimeUs + preTotal * 1000L - beanList.get(videoBeanIndex).getStartTimeInURL() * 1000L) * 1000L);
            Log.d("VComposer", "drainDecoder: setPresentationTime = " + videoBeanIndex);


            encoderSurface.swapBuffers();
            Log.d("VComposer", "drainDecoder: swapBuffers = " + videoBeanIndex);

        }


        Log.d("VComposer", "drainDecoder: videoBeanIndex = " + videoBeanIndex);
        // One encoder drain per handled decoder buffer moves encoded output to the muxer while
        // frames are drawn.
        if (videoBeanIndex == 0) {
            Log.d("VComposer", "drainDecoder: bufferInfo.presentationTimeUs = " + bufferInfo.presentationTimeUs);
            drainEncoder(bufferInfo.presentationTimeUs);

        } else {
            drainEncoder(bufferInfo.presentationTimeUs + beanList.get(0).getDuration() * 1000L);
        }

        return 2;
    }


    /**
     * Dequeues at most one encoder output without waiting. A format change hands the format to the
     * muxer, the first output buffer adds the tracks and starts the muxer, and buffers that hold
     * data are written as video samples. Any exception is rethrown as IllegalStateException
     * carrying the decoder name.
     */
    public void drainEncoder(long presentationTimeUs) {
        int outputIndex;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            Log.d("VComposer", "drainEncoder2: before = " + info.presentationTimeUs);
            outputIndex = encoder.dequeueOutputBuffer(info, 0);
            Log.d("VComposer", "drainEncoder2: info.pts = " + info.presentationTimeUs);


            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                outputFormat = encoder.getOutputFormat();
                muxRender.setFormat(MuxRender.SampleType.VIDEO, outputFormat);
                Log.d("VComposer", "drainEncoder2: INFO_OUTPUT_FORMAT_CHANGED = -2" );
            }

            if (outputIndex >= 0) {

                Log.d("VComposer", "drainEncoder2: outputIndex = " + outputIndex );
                ByteBuffer encoderData = encoder.getOutputBuffers()[outputIndex];

                // Codec config buffers get size 0, so they are released without being written as
                // samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }

                // Started once, on the first output buffer rather than in setUp.
                if (!muxerStarted) {
                    muxRender.addTracks();
                    muxRender.start();
                    muxerStarted = true;

                }
                if (info.size != 0) {
                    Log.d("VComposer", "drainEncoder2: pts = " + info.presentationTimeUs);
                    muxRender.writeSampleData(MuxRender.SampleType.VIDEO, encoderData, info);
                }
                // Released without rendering, whether or not anything was written.
                encoder.releaseOutputBuffer(outputIndex, false);


            }
        } catch (Exception e) {
            throw new IllegalStateException("decoder:" + decoderName, e);
        }
    }

    public void setSeekRange(long start, long end) {
        seekStart = start;
        seekEnd = end;
    }

}
