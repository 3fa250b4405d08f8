/*
 * Shows video preview in a black container that it resizes to the chosen aspect ratio, drawing
 * frames through layered time-based filter lists on a dedicated GL thread. When the TextureView's
 * surface becomes available, a render thread wraps the texture in an EncoderSurface and builds a
 * DecoderOutputSurface, whose Surface is handed to the ExoPlayer on the main thread. The thread
 * then loops in pollFrames, drawing each frame at the hosting VideoEditActivity's total position.
 * Callers set the clip list and player before the texture appears, call initPreview to attach the
 * TextureView, and call release to end the thread. applyRatio and updateCenterLayout run on the
 * main thread, resizing containerLayout and setting the TestFilter's video and background rects.
 */
package com.video.editor.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bean.VideoBean;
import com.blankj.utilcode.util.ColorUtils;
import com.filter.more.filter.GlAdjustmentFilterList;
import com.filter.more.filter.GlFilter;
import com.filter.more.filter.TestFilter;
import com.filter.mp4compose.FillMode;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.util.egl.DecoderOutputSurface;
import com.util.egl.EncoderSurface;
import com.util.egl.GlFilterList;
import com.util.egl.GlFilterPeriod;
import com.util.egl.GlFxFilterList;
import com.util.egl.GlImageFilterList;
import com.util.egl.GlStickerFilterList;
import com.util.egl.GlTransitionFilterList;
import com.util.egl.Resolution;
import com.video.editor.VideoEditActivity;
import com.video.editor.adapter.RecyclerAdapter;

import java.util.Vector;

/**
 * Of the two listener interfaces, only the SurfaceTextureListener callbacks do work here:
 * onSurfaceTextureAvailable starts all rendering, while onPrepared is empty.
 */
public class MPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

    protected OnMediaPlayerPreparedListener preparedListener;
    private Context appContext;
    /**
     * Texture kept by onSurfaceTextureDestroyed so that restoreSurfaceTexture can hand it back to
     * textureView; textureDestroyed marks that this is pending.
     */
    private SurfaceTexture pendingSurfaceTexture;
    private boolean textureDestroyed;

    private FrameLayout containerLayout;
    private TextureView textureView;
    /**
     * Created on the render thread but bound to the main looper, so its messages run on the UI
     * thread; a message with what == 1 pauses the player, and the TestFilter receives this
     * handler.
     */
    private Handler mainHandler;

    public interface OnMediaPlayerPreparedListener {
    }

    /**
     * Set in onSurfaceTextureAvailable; surfaceHeight includes the navigation bar height when
     * hasNavigationBar reports one.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * encoderSurface wraps the TextureView's texture as the EGL output; decoderSurface supplies
     * the Surface the player decodes into and does the filtered drawing.
     */
    private EncoderSurface encoderSurface;
    private DecoderOutputSurface decoderSurface;
    public Surface previewSurface;

    public SimpleExoPlayer player;

    /**
     * Every list except transitionFilterList is created in initLayout, so the getters and add
     * methods work before any surface exists.
     */
    private GlFilterList filterList = null;
    private GlFxFilterList fxFilterList = null;
    private GlFxFilterList artFxFilterList = null;
    private GlImageFilterList imageFilterList = null;
    /**
     * Replaceable through setAdjustFilterList, but decoderSurface receives this list only once,
     * during render-thread setup.
     */
    public GlAdjustmentFilterList adjustFilterList = new GlAdjustmentFilterList();
    private GlFilterList stickerFilterList = null;
    private GlFilterList transitionFilterList = new GlTransitionFilterList();

    /**
     * Refreshed from the activity on every drawn frame and passed to drawImage.
     */
    protected int currentPosition = 0;

    /**
     * Passed to awaitNewImage on each frame; pauseDecoder resets it to false.
     */
    public boolean passFirstFrame = false;

    public Vector<VideoBean> videoBeanList;
    private RecyclerAdapter sectionVideoAdapter;
    private ConcatenatingMediaSource concatenatingSource;

    /**
     * Static, so every instance shares it; updateCenterLayout reads the clip at this index.
     */
    public static int mCurrentVideoIndex;

    /**
     * Static; passed to drawImage on every frame, and set by the first-ratio setup posted from the
     * render thread.
     */
    public static float currentRatio;
    private int videoRotate;

    /**
     * originalWidth/Height are the base size that applyRatio scales from; outputWidth/Height hold
     * the container size it last computed, which becomes the preview size.
     */
    private int originalWidth;
    private int originalHeight;
    private int outputWidth;
    private int outputHeight;

    float videoScale = 0;

    /**
     * Created only once; later texture-available events update sizes but start no second thread.
     */
    Thread renderThread = null;

    private boolean initialized = false;
    /**
     * Set by initPreview; until then pollFrames loops without drawing.
     */
    private volatile boolean previewReady = false;
    /**
     * Cleared by release, which ends pollFrames after its current pass.
     */
    protected volatile boolean running = true;

    private Matrix transformMatrix = new Matrix();

    /**
     * Set to true only by the ratio > 1 branch of applyRatio; every call first resets it to false.
     */
    private boolean ratioApplied = false;

    /** The last ratio applied, fitted again when the view's size changes. */
    private String lastRatioName;
    private float lastRatio;
    /**
     * While this is non-null, onSizeChanged applies the last ratio again.
     */
    private VideoBean lastRatioBean;

    /**
     * Boxed and null until onSurfaceTextureAvailable sets it to false just before starting the
     * thread, so the thread's unboxing check sees a value.
     */
    Boolean stopped;

    private float videoOrgRatio;
    /**
     * Read once, when the render thread configures the TestFilter.
     */
    private volatile boolean looping;

    public MPlayerView(Context context) {
        this(context, null);
    }

    /**
     * All child views are built with the application context taken here.
     */
    public MPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context.getApplicationContext();
        initLayout();
    }

    /**
     * The container is centred and black, so any area the resized container leaves uncovered shows
     * as black bars.
     */
    private void initLayout() {
        containerLayout = new FrameLayout(appContext);
        containerLayout.setBackgroundColor(Color.BLACK);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(containerLayout, params);
        filterList = new GlFilterList();
        fxFilterList = new GlFxFilterList();
        artFxFilterList = new GlFxFilterList();
        imageFilterList = new GlImageFilterList();
        stickerFilterList = new GlStickerFilterList();
    }

    public GlFilterList getFilterList() {
        return filterList;
    }

    public GlFxFilterList getFxFilterList() {
        return fxFilterList;
    }

    public GlFxFilterList getArtFxFilterList() {
        return artFxFilterList;
    }

    public GlImageFilterList getImageTypeVideoFilterList() {
        return imageFilterList;
    }

    /**
     * Of the add methods, only this one requests a redraw; the others show on the next frame
     * drawn. The returned period is the same object that was stored, so callers keep a handle to
     * it.
     */
    public GlFilterPeriod addFilterPeriod(long startTimeUs, long endTimeUs, GlFilter filter) {
        GlFilterPeriod period = new GlFilterPeriod(startTimeUs, endTimeUs, filter);
        filterList.add(period);
        requestRender();
        return period;
    }

    /**
     * Only the field changes; after the render thread has set up, decoderSurface keeps the list it
     * received at setup.
     */
    public void setAdjustFilterList(GlAdjustmentFilterList adjustmentFilterList) {
        this.adjustFilterList = adjustmentFilterList;
    }

    public GlFilterPeriod addFxFilterPeriod(long startTimeUs, long endTimeUs, GlFilter filter) {
        GlFilterPeriod period = new GlFilterPeriod(startTimeUs, endTimeUs, filter);
        fxFilterList.add(period);
        return period;
    }

    public GlFilterPeriod addArtFxFilterPeriod(long startTimeUs, long endTimeUs, GlFilter filter) {
        GlFilterPeriod period = new GlFilterPeriod(startTimeUs, endTimeUs, filter);
        artFxFilterList.add(period);
        return period;
    }

    public GlFilterPeriod addImageFilterPeriod(long startTimeUs, long endTimeUs, GlFilter filter) {
        GlFilterPeriod period = new GlFilterPeriod(startTimeUs, endTimeUs, filter);
        imageFilterList.add(period);
        return period;
    }

    public GlFilterPeriod addAdjustFilterPeriod(long startTimeUs, long endTimeUs, GlFilter filter) {
        GlFilterPeriod period = new GlFilterPeriod(startTimeUs, endTimeUs, filter);
        adjustFilterList.add(period);
        return period;
    }


    public GlFilterPeriod addTransitionPeriod(long startTimeUs, long endTimeUs, GlFilter filter) {
        GlFilterPeriod period = new GlFilterPeriod(startTimeUs, endTimeUs, filter);
        transitionFilterList.add(period);
        return period;
    }

    /**
     * The list is not left empty: one default GlFilter period from 0 to 10000000000 replaces the
     * removed entries.
     */
    public void clearTransitions() {
        transitionFilterList.clear();
        GlFilterPeriod period = new GlFilterPeriod(0, 10000000000L, new GlFilter());
        transitionFilterList.add(period);
    }

    /**
     * As in clearTransitions, one default GlFilter period covering 0 to 10000000000 remains after
     * clearing.
     */
    public void clearImageFilters() {
        imageFilterList.clear();
        GlFilterPeriod period = new GlFilterPeriod(0, 10000000000L, new GlFilter());
        imageFilterList.add(period);
    }

    /**
     * Must be set before the texture becomes available, because render-thread setup passes it to
     * the transition list and the posted ratio setup calls size() on it.
     */
    public void setVideoBeanList(Vector<VideoBean> videoBeanList) {
        this.videoBeanList = videoBeanList;
    }

    /**
     * Writes the static index, so it affects every instance and updateCenterLayout.
     */
    public void setCurrentVideoIndex(int index) {
        mCurrentVideoIndex = index;
    }

    /**
     * Order matters: the view must exist and be attached before previewReady lets pollFrames start
     * drawing.
     */
    public void initPreview() {
        initTextureView();
        refreshTextureView();
        previewReady = true;
    }

    /**
     * The listener is set only when the view is first created; later calls reuse the same
     * TextureView.
     */
    private void initTextureView() {
        Log.d("MPlayerView", "initTextureView: mTextureView = " + textureView);
        if (textureView == null) {
            textureView = new TextureView(appContext);
            textureView.setSurfaceTextureListener(this);
        }
    }

    /**
     * The view is removed first because addView throws if the child already has a parent; removing
     * a view that is not a child does nothing.
     */
    public void refreshTextureView() {
        containerLayout.removeView(textureView);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        containerLayout.addView(textureView, params);
    }

    public float getVideoOrgRatio() {
        return videoOrgRatio;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);
        Log.d("MPlayerView", "onSurfaceTextureSizeChanged: height = " + height);
    }

    /**
     * A panel opening or closing below the preview changes this view's height: the base that
     * applyRatio scales from follows it, and the last ratio is fitted again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the change in size is applied to the base. For example, if the view shrinks from
        // 1600 to 1200 high, originalHeight drops by 400. onSurfaceTextureAvailable later
        // overwrites both fields with the surface size.
        originalWidth += w - oldw;
        originalHeight += h - oldh;
        if (lastRatioBean != null) {
            // Posting defers applyRatio until after the current layout pass, so it reads the new
            // getWidth and getHeight.
            post(new Runnable() {
                @Override
                public void run() {
                    applyRatio(lastRatioName, lastRatio, lastRatioBean);
                }
            });
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture; it is kept so
        // restoreSurfaceTexture can reattach it.
        textureDestroyed = true;
        pendingSurfaceTexture = surfaceTexture;
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
        surfaceWidth = width;

        Log.d("MPlayerView", "onSurfaceTextureAvailable: width = " + surfaceWidth);
        Log.d("MPlayerView", "onSurfaceTextureAvailable: height = " + height);

        boolean hasNavigationBar = hasNavigationBar(getContext());

        Log.d("MPlayerView", "onSurfaceTextureAvailable: hasNavigationBar = " + hasNavigationBar);

        // With a navigation bar, its height is added; for example, a height of 1500 with a
        // 126-pixel bar gives 1626.
        if (!hasNavigationBar) {
            surfaceHeight = height;
        } else {
            surfaceHeight = height + getNavigationBarHeight(getContext());
        }

        // The base and output sizes both start at the surface size; applyRatio later shrinks the
        // output size.
        originalWidth = surfaceWidth;
        originalHeight = surfaceHeight;

        outputHeight = surfaceHeight;
        outputWidth = surfaceWidth;

        //start new thread to poll the frames
        if (renderThread != null) return;

        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The handler is assigned before decoderSurface, so by the time applyRatio's null
                // check sees decoderSurface set, mainHandler is set as well.
                mainHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1)
                            MPlayerView.this.pause();
                    }
                };

                // makeCurrent binds the GL context to this thread, so all drawing and swapping in
                // pollFrames must stay on it.
                encoderSurface = new EncoderSurface(new Surface(texture));
                encoderSurface.makeCurrent();

                decoderSurface = new DecoderOutputSurface(new GlFilter(), filterList);
                decoderSurface.setStickerFilterList(stickerFilterList);
                decoderSurface.setFxFilterList(fxFilterList);
                decoderSurface.setArtFxFilterList(artFxFilterList);
                decoderSurface.setImageFilterList(imageFilterList);
                decoderSurface.setAdjustmentFilterList(adjustFilterList);
                ((GlTransitionFilterList) transitionFilterList).setVideoBeanList(videoBeanList);
                decoderSurface.setTransitionFilterList(transitionFilterList);
                decoderSurface.setOutputResolution(new Resolution(surfaceWidth, surfaceHeight));
                decoderSurface.setInputResolution(new Resolution(540, 960));

                decoderSurface.setFillMode(FillMode.CUSTOM);

                decoderSurface.setContext(appContext.getApplicationContext());
                // setup runs before getTestFilter and getSurface are used below.
                decoderSurface.setup();
                decoderSurface.setPreviewSize(surfaceWidth, surfaceHeight);

                decoderSurface.getTestFilter().setVideoRect(0.0f, 0.0f, 1.0f, 1.0f);
                decoderSurface.getTestFilter().setBackgroundColor(0.223f, 0.235f, 0.29f, 1.0f);
                decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.0f, 1.0f, 1.0f);
                // Replaces the dark background colour set two lines above with white, background
                // type 1.
                setBackColor(ColorUtils.string2Int("#ffffff"), 1);
                decoderSurface.getTestFilter().setRatioMode(1);
                decoderSurface.getTestFilter().setHandler(mainHandler);
                decoderSurface.getTestFilter().setLooping(looping);

                // The Surface the player decodes into; it is handed to the player on the main
                // thread just below.
                previewSurface = decoderSurface.getSurface();

                // applyRatio changes layout params, so it runs on the main thread. With several
                // clips, the first clip's named ratio is used and currentRatio is set to 1. With
                // one clip, "original" with its own ratio goes to updateCenterLayout. An empty
                // list runs neither branch.
                post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayerSurface();
                        if (videoBeanList.size() > 1) {
                            final VideoBean bean = videoBeanList.get(0);

                            Log.d("MPlayerView", "run: mVideoBeanList.get(0) = " + videoBeanList.get(0).getRatioName());

                            currentRatio = 1;
                            applyRatio(bean.getRatioName(), bean.getVideoRatio(), bean);

                            // Applying the ratio a second time 300 ms later uses the view sizes
                            // after the first resize has been laid out; any exception in the
                            // repeat is ignored.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        applyRatio(bean.getRatioName(), bean.getVideoRatio(), bean);
                                    } catch (Exception ignored) {

                                    }
                                }
                            }, 300);

                        } else if (videoBeanList.size() == 1) {
                            final VideoBean bean = videoBeanList.get(0);

                            currentRatio = bean.getOriginalRatio();

                            applyRatio("original", currentRatio, bean);
                            // Same repeat for the single-clip case, 200 ms later.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        applyRatio("original", currentRatio, bean);
                                    } catch (Exception ignored) {

                                    }
                                }
                            }, 200);
                        }
                    }
                });

                decoderSurface.setOutputResolution(new Resolution(outputWidth, outputHeight));

                Log.d("MPlayerView", "run: stop = " + stopped);

                // stopped was set to false before the thread started; if it is true here, the
                // thread ends without entering the frame loop.
                if (stopped) {
                    return;
                }

                //decode and render preview all frames
                pollFrames();

            }

        });

        // The first requestRender usually finds decoderSurface still null, since the thread builds
        // it, and so does nothing; the one 200 ms later gives a second chance.
        stopped = false;
        renderThread.start();
        requestRender();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        }, 200);
    }

    /**
     * The resource id only has to exist; the boolean's value is not read. The result is the system
     * navigation_bar_height dimension in pixels, or 0 when the id is not found.
     */
    public static int getNavigationBarHeight(Context context) {
        int rid = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (rid != 0) {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Reports a navigation bar only when the device has neither a permanent menu key nor a
     * hardware back key.
     */
    public static boolean hasNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Must be set before moveVideo, which moves entries in this source.
     */
    public void setConcatenatingMediaSource(ConcatenatingMediaSource concatenatingMediaSource) {
        this.concatenatingSource = concatenatingMediaSource;
    }

    /** The playlist, one clipped source per clip, for the editor's changes to a clip. */
    public ConcatenatingMediaSource getConcatenatingMediaSource() {
        return concatenatingSource;
    }

    public void setSectionVideoAdapter(RecyclerAdapter recyclerAdapter) {
        this.sectionVideoAdapter = recyclerAdapter;
    }

    /**
     * Must be set before the render thread's posted setup, since updatePlayerSurface runs only
     * there; release sets it back to null.
     */
    public void setPlayer(SimpleExoPlayer exoPlayer) {
        this.player = exoPlayer;
    }

    private void updatePlayerSurface() {
        if (player != null) {
            player.setVideoSurface(previewSurface);
        }
    }

    public DecoderOutputSurface getDecoderSurface() {
        return decoderSurface;
    }

    /**
     * Runs on the render thread. Each pass waits through awaitNewImage, reads the timeline
     * position, draws through the filter lists, stamps the time and swaps buffers to show the
     * frame. An exception from awaitNewImage ends the loop and the thread.
     */
    private void pollFrames() {
        while (running) {
            if (previewReady) {
                try {
                    Log.d("MPlayerView", "poll: passFirstFrame = " + passFirstFrame);
                    decoderSurface.awaitNewImage(passFirstFrame);

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Works only when the view is hosted in a VideoEditActivity; the cast fails
                // otherwise. The long position is narrowed to int.
                currentPosition = (int) ((VideoEditActivity) findActivity(this)).getTotalPosition();

                // The frame is drawn with the clip list, the static playback state from
                // CustomPlayerControlView and the shared currentRatio.
                decoderSurface.drawImage(currentPosition, videoBeanList, CustomPlayerControlView.playbackState, currentRatio);
                encoderSurface.setPresentationTime(System.currentTimeMillis());
                // Swapping publishes the drawn frame to the TextureView's texture.
                encoderSurface.swapBuffers();
            }

        }
    }

    /**
     * Writes a static field of DecoderOutputSurface, so it applies to every decoder surface.
     */
    public void setDecoderValue(int currentWindow) {

        DecoderOutputSurface.currentWindow = currentWindow;

    }

    /**
     * Sets the frame flag under frameSyncObject's lock, so the render thread can draw without a
     * new decoded frame; does nothing until the render thread has created decoderSurface.
     */
    public void requestRender() {
        if (decoderSurface != null) {
            synchronized (decoderSurface.frameSyncObject) {
                decoderSurface.frameAvailable = true;
            }
        }
    }

    /**
     * Nothing is torn down on detach; the owner must call release itself.
     */
    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

    }

    /**
     * Walks the ContextWrapper chain through getBaseContext and returns the first Activity found,
     * or null when the view is null or the chain has no Activity.
     */
    public static Activity findActivity(View view) {
        if (view != null) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    //get duration for mediaplayer
    public int getDuration() {
        return 0;
    }

    //get current Position for mediaplayer
    public int getPlayerCurrentPosition() {
        return 0;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * play, pause, mute, setVoice and setPlayerWhenReady all need a player, from setPlayer and not
     * yet cleared by release.
     */
    public void play() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void setDestroy(boolean destroy) {
        if (decoderSurface != null) {
            decoderSurface.setDestroy(destroy);
        }
    }

    public void stopDecoder() {
        if (decoderSurface != null) {
            decoderSurface.stop();
        }
    }

    /**
     * Besides pausing the decoder when it exists, passFirstFrame is reset, so the next
     * awaitNewImage receives false.
     */
    public void pauseDecoder() {
        if (decoderSurface != null) {
            decoderSurface.pause();
        }

        passFirstFrame = false;
    }

    /**
     * Clearing running ends pollFrames after its current iteration. The player is nulled, so play,
     * pause, mute and setVoice fail after this. If the texture never became available,
     * renderThread is null and the resulting exception is caught and logged. The surfaces are freed
     * only once the render thread has ended, since it draws with them.
     */
    public void release() {
        running = false;
        try{
            renderThread.interrupt();
            renderThread.join();
        }catch (Exception e){
            Log.d("GlPlayer", "Exception e = " + e);
        }
        if (previewSurface != null)
            previewSurface.release();

        if (player != null) {
            player.release();
            player = null;
        }

        if (decoderSurface != null) {
            decoderSurface.stop();
            decoderSurface.setDestroy(true);
        }
        if (encoderSurface != null)
            encoderSurface.release();
    }

    /**
     * The callback runs through a Handler made on the calling thread's looper, so call this from a
     * looper thread, normally the main one. The Vector is reordered only after the playlist move
     * completes, keeping the two in the same order.
     */
    public void moveVideo(Vector<VideoBean> videoBeanList, int from, int to) {
        final int fromIndex = from;
        final int toIndex = to;
        final Vector<VideoBean> videos = videoBeanList;

        concatenatingSource.moveMediaSource(from, to, new Handler(), new Runnable() {
            @Override
            public void run() {
                VideoBean bean1 = videos.get(fromIndex);
                VideoBean bean2 = videos.get(toIndex);

                // Removing at fromIndex and inserting at toIndex mirrors the playlist move.
                videos.remove(fromIndex);
                videos.add(toIndex, bean1);

                long startTime = 0;

                // recompute the start and end time of every clip in the new order
                for (int i = 0; i < videos.size(); i++) {
                    // Times are rebuilt as running sums. For durations 3, 5, 2 after moving clip 0
                    // to index 2, the order is 5, 2, 3, with starts 0, 5, 7 and ends 5, 7, 10.
                    videos.get(i).setStartTime(startTime);
                    videos.get(i).setEndTime(videos.get(i).getDuration() + startTime);
                    startTime += videos.get(i).getDuration();
                }

                // Seeks to the start of the moved clip's playlist window.
                player.seekTo(toIndex, 0);

                if (sectionVideoAdapter != null) {
                    sectionVideoAdapter.notifyDataSetChanged();
                }

                // The moved clip's own ratio is applied and a redraw requested; any exception here
                // is ignored.
                try {
                    applyRatio(videos.get(toIndex).getRatioName(), videos.get(toIndex).getVideoRatio(), videos.get(toIndex));

                    requestRender();
                } catch (Exception ignored) {

                }

            }
        });
    }

    /**
     * The listener is only stored here.
     */
    public void setOnMediaPlayerPreparedListener(OnMediaPlayerPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void mute() {
        player.setVolume(0f);
    }

    /**
     * ExoPlayer volume runs from 0 (silent, as in mute) to 1 (full).
     */
    public void setVoice(float volume) {
        player.setVolume(volume);
    }

    /**
     * Needs the render thread's setup to have finished, since getTestFilter reads decoderSurface.
     */
    public void setRatioMode(int bgMode) {
        getTestFilter().setRatioMode(bgMode);
        requestRender();
    }

    /**
     * Resizes containerLayout to the target ratio and sets the filter's video and background rects
     * for the clip's original ratio and rotation. It records the result in outputWidth and
     * outputHeight. Nothing but the reset of ratioApplied happens until both textureView and
     * decoderSurface exist. It must run on the main thread because it changes layout params. The
     * name "original" hands off to updateCenterLayout, which reads the clip at mCurrentVideoIndex
     * rather than videoBean.
     */
    public void applyRatio(String name, float ratio, final VideoBean videoBean) {

        // Reset before the guard, so a skipped call still leaves the flag false.
        ratioApplied = false;

        // Returning before lastRatio* are recorded means onSizeChanged will not reapply a ratio
        // that was never applied.
        if (textureView == null || decoderSurface == null) {
            return;
        }
        lastRatioName = name;
        lastRatio = ratio;
        lastRatioBean = videoBean;

        videoOrgRatio = videoBean.getOriginalRatio();
        videoRotate = videoBean.getRotation();

        Log.d("MPlayerView", "setRatio: mVideoRotate = " + videoRotate);
        Log.d("MPlayerView", "setRatio: mOriginalRatio = " + videoOrgRatio);

        Log.d("MPlayerView", "setRatio: ratio = " + ratio);

        ViewGroup.LayoutParams params = containerLayout.getLayoutParams();

        float scale = 0;


        if (transformMatrix != null) {
            transformMatrix.reset();
        } else {
            transformMatrix = new Matrix();
        }

        // Current view size; the scales below are computed from it, while the new params are
        // computed from originalWidth/originalHeight, so the two agree when the base equals the
        // view size.
        float w = getWidth() * 1.0f;
        float h = getHeight() * 1.0f;

        // "original" leaves after transformMatrix is reset; equals on the literal also handles a
        // null name.
        if ("original".equals(name)) {
            updateCenterLayout();
            return;
        }

        // Despite its name, this is the view's width/height, not the clip's.
        float videoRatio = w / h;

        // resize the container to the chosen aspect ratio
        if (ratio > 1f) {
            ratioApplied = true;
            // Landscape target: full width, with height scaled to w/ratio. For a 1080x1500 view at
            // 16:9 (1.778), scale is 607.5/1500 = 0.405, so the container becomes 1080x607.
            scale = (w / ratio) / h;
            params.width = originalWidth;
            params.height = (int) (originalHeight * scale);

            outputWidth = params.width;
            outputHeight = params.height;

            containerLayout.setLayoutParams(params);

            transformMatrix.preScale(1.0f, scale, w / 2, h / 2);
        }
        //square
        else if (ratio == 1f) {

            // A square target in a wide view narrows the width to h/w, keeping the full height.
            if (w >= h) {
                scale = h/w;
                params.width = (int) (originalWidth * scale);
                params.height = originalHeight;

                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);

                transformMatrix.preScale(scale, 1.0f, w / 2, h / 2);
            }

            else if (w < h) {
                // A square target in a tall view scales the height by w/h; for 1080x1500, scale is
                // 0.72 and the container becomes 1080x1080.
                scale = videoRatio;
                params.width = originalWidth;
                params.height = (int) (originalHeight * scale);
                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);

                transformMatrix.preScale(1.0f, scale, w / 2, h / 2);
            }

        }
        else if (ratio < 1f) {

            // A view narrower than the target keeps full width and scales height to w/ratio;
            // otherwise full height is kept and width becomes h*ratio.
            if (videoRatio <= ratio) {
                scale = (w / ratio) / h;
                Log.d("MPlayerView", "setRatio: scale1 = " + scale);
                Log.d("MPlayerView", "setRatio: ratio1 = " + ratio);
                params.width = originalWidth;
                params.height = (int) (originalHeight * scale);

                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);

                transformMatrix.preScale(1.0f, scale, w / 2, h / 2);
            }
            else {
                // For example, a 9:16 target (0.5625) in a 1080x1500 view (0.72) gives scale
                // 1500*0.5625/1080 = 0.78125, so the container becomes 843x1500.
                scale = h * ratio / w;
                Log.d("MPlayerView", "setRatio: scale = " + scale);
                Log.d("MPlayerView", "setRatio: ratio = " + ratio);
                params.width = (int) (originalWidth * scale);
                params.height = originalHeight;
                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);
                transformMatrix.preScale(scale, 1.0f, w / 2, h / 2);
            }

        }


        // The params were replaced above; relayout and redraw make the new size visible.
        containerLayout.requestLayout();
        containerLayout.invalidate();

        invalidate();


        // fit the video and background rects into the resized container, depending on the rotation
        if (videoOrgRatio < 1.0f) {
            // The rects are in 0..1 coordinates centred on 0.5 with half-width scale/2, so a value
            // over 1 extends past the frame. Rotation 90 or 270 swaps the axis each rect is fitted
            // along. Other rotations set no rect and keep the previous one.
            if (ratio >= videoOrgRatio) {
                if (ratio < 1f) {
                    if (videoRatio <= ratio) {
                        float videoScale = (w * scale / videoOrgRatio) / h;
                        float backScale = (h * scale * videoOrgRatio) / w;

                        if(videoRotate == 90 || videoRotate == 270){
                            decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                            decoderSurface.getTestFilter().setBackgroundRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        }

                        if(videoRotate == 0 || videoRotate == 180){
                            decoderSurface.getTestFilter().setVideoRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                            decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        }

                    }
                    else {
                        float videoScale = (w * scale / videoOrgRatio) / h;
                        float backScale = (h * videoOrgRatio / w) / scale;

                        if(videoRotate == 90 || videoRotate == 270){
                            decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                            decoderSurface.getTestFilter().setBackgroundRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        }

                        if(videoRotate == 0 || videoRotate == 180){
                            decoderSurface.getTestFilter().setVideoRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                            decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        }
                    }

                }
                else if (ratio >= 1f) {

                    // Example: a 9:16 clip (0.5625) in a 16:9 container of a 1080x1500 view (scale
                    // 0.405). videoScale = 1500*0.405*0.5625/1080 = 0.316, so at rotation 0 the
                    // video spans x 0.342 to 0.658 at full height. backScale = (1920/1500)/0.405 =
                    // 3.16.
                    float videoScale = (h * scale * videoOrgRatio) / w;
                    float backScale = (w / videoOrgRatio / h) / scale;

                    Log.d("MPlayerView", "setRatio1: scale = " + scale);
                    Log.d("MPlayerView", "setRatio1: videoScale = " + videoScale);
                    Log.d("MPlayerView", "setRatio1: backScale = " + backScale);
                    Log.d("MPlayerView", "setRatio1: mVideoOriginRatio = " + videoOrgRatio);
                    Log.d("MPlayerView", "setRatio1: w = " + w);
                    Log.d("MPlayerView", "setRatio1: h = " + h);
                    Log.d("MPlayerView", "setRatio: mVideoRotate = " + videoRotate);

                    if(videoRotate == 90 || videoRotate == 270){
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                    }

                    if(videoRotate == 0 || videoRotate == 180){
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                    }

                }

            } else if (ratio < videoOrgRatio) {


                // Reached only for a portrait clip when the target is narrower than the clip, so
                // the video is fitted along the other axis than in the branch above.
                float videoScale = (w * scale / videoOrgRatio) / h;
                float backScale = (h * videoOrgRatio / w) / scale;

                if(videoRotate == 90 || videoRotate == 270){
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                }

                if(videoRotate == 0 || videoRotate == 180){
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                }
            }


        } else if (videoOrgRatio == 1f) {

            // A ratio of exactly 1 takes this branch, using the scale from the square sizing
            // above.
            if (ratio >= 1f) {

                float videoScale = (h * scale * videoOrgRatio) / w;
                float backScale = (w / videoOrgRatio / h) / scale;

                Log.d("MPlayerView", "setRatio: videoScale32 = " + videoScale);
                Log.d("MPlayerView", "setRatio: scale32 = " + scale);

                if(videoRotate == 90 || videoRotate == 270){

                    Log.d("MPlayerView", "setRatio: 123123");
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                }

                if(videoRotate == 0 || videoRotate == 180){
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                }
            }

            else if (ratio < 1f) {
                if (videoRatio <= ratio) {
                    // Here scale divides both terms; this branch runs when the view is at least as
                    // narrow as the target.
                    float videoScale = (w / videoOrgRatio) / h / scale;
                    float backScale = (h * videoOrgRatio / w) / scale;

                    if(videoRotate == 90 || videoRotate == 270){
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                    }

                    if(videoRotate == 0 || videoRotate == 180){
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                    }


                } else {

                    float videoScale = (w * scale / videoOrgRatio) / h;
                    float backScale = (h * videoOrgRatio / w) / scale;

                    if(videoRotate == 90 || videoRotate == 270){
                        Log.d("MPlayerView", "setRatio: 789456");
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                    }

                    if(videoRotate == 0 || videoRotate == 180){
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                    }
                }
            }


        }
        else if (videoOrgRatio > 1f) {
            // A landscape clip in a landscape target: the video is fitted in width at rotation 0
            // or 180, and in height at 90 or 270.
            if (ratio > 1f) {
                float videoScale = (h * scale * videoOrgRatio) / w;
                float backScale = (w / videoOrgRatio / h) / scale;

                if(videoRotate == 90 || videoRotate == 270){
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                }

                if(videoRotate == 0 || videoRotate == 180){
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                }
            } else if (ratio < 1f) {
                if (videoRatio <= ratio) {
                    float videoScale = (w / videoOrgRatio) / h / scale;
                    float backScale = (h * videoOrgRatio / w) / scale;

                    if(videoRotate == 90 || videoRotate == 270){
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                    }

                    if(videoRotate == 0 || videoRotate == 180){
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                    }
                } else {
                    float videoScale = (w * scale / videoOrgRatio) / h;
                    float backScale = (h * videoOrgRatio / w) / scale;

                    if(videoRotate == 90 || videoRotate == 270){
                        decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                    }

                    if(videoRotate == 0 || videoRotate == 180){
                        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                        decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                    }
                }



            }

            //square
            else if (ratio == 1f) {
                // A landscape clip in a square target: the background half-width comes straight
                // from the clip's ratio, while videoScale uses the square branch's scale.
                float videoScale = (w / videoOrgRatio) / h / scale;
                float backScale = videoOrgRatio;

                if(videoRotate == 90 || videoRotate == 270){
                    decoderSurface.getTestFilter().setVideoRect(0.5f - videoScale / 2, 0.0f, videoScale / 2 + 0.5f, 1.0f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.5f - backScale / 2, 1.0f, backScale / 2 + 0.5f);
                }

                if(videoRotate == 0 || videoRotate == 180){
                    decoderSurface.getTestFilter().setVideoRect(0.0f, 0.5f - videoScale / 2, 1.0f, videoScale / 2 + 0.5f);
                    decoderSurface.getTestFilter().setBackgroundRect(0.5f - backScale / 2, 0.0f, backScale / 2 + 0.5f, 1.0f);
                }
            }

        }

        // The filter receives the raw target ratio, and the preview size becomes the container
        // size computed above.
        decoderSurface.getTestFilter().setRatio(ratio);

        decoderSurface.setPreviewSize(outputWidth, outputHeight);

        // Two redraws are requested, 20 ms and 40 ms later, on the main thread, so frames are
        // drawn with the new rects after the relayout.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRender();

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestRender();
                    }
                }, 20);
            }
        }, 20);
    }

    public float getVideoScale() {
        return videoScale;
    }

    /**
     * Valid only after the render thread has built decoderSurface.
     */
    public TestFilter getTestFilter() {
        return decoderSurface.getTestFilter();
    }

    /**
     * The same container sizing as applyRatio, but the target is the current clip's own ratio, and
     * the video and background rects are reset to cover the whole frame. Example: a 16:9 clip in a
     * 1080x1500 view gives scale 0.405 and a 1080x607 container.
     */
    private void updateCenterLayout() {
        float scale = 0;

        ViewGroup.LayoutParams params = containerLayout.getLayoutParams();

        // mCurrentVideoIndex must be a valid index into videoBeanList.
        videoOrgRatio = videoBeanList.get(mCurrentVideoIndex).getOriginalRatio();

        Matrix matrix = new Matrix();

        float w = getWidth() * 1.0f;
        float h = getHeight() * 1.0f;

        Log.d("MPlayerView", "updateTextureViewSizeCenter: w = " + w);
        Log.d("MPlayerView", "updateTextureViewSizeCenter: h = " + h);

        float videoRatio = w / h;

        if (videoOrgRatio > 1) {
            scale = (w / videoOrgRatio) / h;
            params.width = originalWidth;
            params.height = (int) (originalHeight * scale);

            outputWidth = params.width;
            outputHeight = params.height;

            containerLayout.setLayoutParams(params);
            matrix.preScale(1.0f, scale, w / 2, h / 2);

        }
        else if (videoOrgRatio == 1f) {
            if (w >= h) {
                scale = h/w;
                params.width = (int) (originalWidth * scale);
                params.height = originalHeight;

                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);
                matrix.preScale(scale, 1.0f,w / 2, h / 2);

            }

           else if (w < h) {
                scale = videoRatio;
                params.width = originalWidth;
                params.height = (int) (originalHeight * scale);
                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);
                matrix.preScale(1.0f, scale, w / 2, h / 2);
            }

        }
        else if (videoOrgRatio < 1f) {

            Log.d("MPlayerView", "setRatio: ratio = " + videoOrgRatio);
            Log.d("MPlayerView", "setRatio: viewRatio = " + videoRatio);

            // A portrait clip keeps full width when the view is at least as narrow as the clip;
            // otherwise it keeps full height, with width h*ratio.
            if (videoRatio <= videoOrgRatio) {
                scale = (w / videoOrgRatio) / h;
                params.width = originalWidth;
                params.height = (int) (originalHeight * scale);

                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);
                matrix.preScale(1.0f, scale, w / 2, h / 2);


            } else {
                scale = h * videoOrgRatio / w;
                params.width = (int) (originalWidth * scale);
                params.height = originalHeight;

                outputWidth = params.width;
                outputHeight = params.height;

                containerLayout.setLayoutParams(params);
                matrix.preScale(scale, 1.0f, w / 2, h / 2);
            }
        }
        decoderSurface.getTestFilter().setVideoRect(0.0f, 0.0f, 1.0f, 1.0f);
        decoderSurface.getTestFilter().setBackgroundRect(0.0f, 0.0f, 1.0f, 1.0f);
        decoderSurface.setPreviewSize(outputWidth, outputHeight);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 50);

        // postInvalidate queues a redraw of this view on the UI thread.
        postInvalidate();
    }

    /**
     * Returns the rotation metadata in degrees, or 0 when the source cannot be opened or has no
     * rotation entry; the retriever is released on both paths. A non-numeric value makes
     * Integer.valueOf throw, and that exception is not caught here.
     */
    public int getVideoRotation(String uri){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            retriever.setDataSource(uri);
        }catch(Exception e){
            Log.e("MediaMetadataRetriever","getVideoRotation error");
            try{
                retriever.release();
            }catch(Exception ignored){
            }
            return 0;
        }

        int actualRotation = 0;

        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try{
            retriever.release();
        }catch(Exception ignored){
        }
        if(rotation == "null"){
            return 0;
        }else if(rotation == null){
            return 0;
        }else{
            actualRotation = Integer.valueOf(rotation);
        }

        return actualRotation;

    }

    /**
     * Colour channels run 0 to 255 and are scaled to 0 to 1; for example, #ffffff gives 1, 1, 1.
     * backgroundType is passed on to the filter.
     */
    public void setBackColor(int color, int backgroundType) {
        //彩色背景

        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);

        // Needs decoderSurface; it is first called from render-thread setup, right after
        // decoderSurface.setup().
        decoderSurface.getTestFilter().setBackgroundType(backgroundType);
        decoderSurface.getTestFilter().setBackgroundColor(r / 255, g / 255, b / 255, 1.0f);
    }

    /**
     * The bitmap and background type go to the TestFilter; no redraw is requested here.
     */
    public void setOverlayBitmap(Bitmap overlayBitmap, int backgroundType) {
        decoderSurface.getTestFilter().setBackgroundType(backgroundType);
        decoderSurface.getTestFilter().setBitmap(overlayBitmap);
    }

    public void setPlayerWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Acts only after onSurfaceTextureDestroyed kept a texture. Reattaching that same texture lets
     * the EncoderSurface built on it keep showing frames. The flag is cleared only on success, so
     * a failed call can be retried.
     */
    public void restoreSurfaceTexture() {

        if (!textureDestroyed) {
            return;
        }
        if (pendingSurfaceTexture != null) {
            try {
                textureView.setSurfaceTexture(pendingSurfaceTexture);
                textureDestroyed = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exposes the resized container, the box whose size applyRatio and updateCenterLayout set.
     */
    public FrameLayout getContainerLayout() {
        return containerLayout;
    }

}
