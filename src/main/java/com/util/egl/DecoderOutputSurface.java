/*
 * Owns the external texture that a decoder or player renders into, and turns each latched frame
 * into output. A render thread with the EGL context current first waits in awaitNewImage or
 * awaitNewImageForSaving, then calls drawImage or drawImageForSaving. Frames pass through two
 * offscreen framebuffers in turn, one pass per active filter period, before the last texture goes
 * to framebuffer 0. onFrameAvailable and the control calls reach the render thread only through
 * frameSyncObject and volatile fields.
 */
package com.util.egl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.bean.VideoBean;
import com.filter.more.filter.GlAdjustmentFilterList;
import com.filter.more.filter.GlFilter;
import com.filter.more.filter.TestFilter;
import com.filter.mp4compose.FillMode;
import com.filter.mp4compose.FillModeCustomItem;

import java.util.Vector;

/**
 * The texture a decoder (or the preview's player) renders into, and the drawing of each frame: the
 * TestFilter places it in the output, then the filter lists draw over it in turn (looks,
 * adjustments, effects, art effects, image clips, transitions, stickers), and the main filter
 * copies the result to the current EGL surface. Setup and drawing run on the thread whose EGL
 * context is current. Fill mode, input size, flips and context are kept as the callers give them;
 * the TestFilter's rects do the placing.
 */
public class DecoderOutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    /** The clip the preview is on. */
    public static int currentWindow;

    /** Guards frameAvailable: set by a new decoder frame or by a render request. */
    public final Object frameSyncObject = new Object();
    /**
     * Left unset while paused, so a paused preview redraws only on a request; awaitNewImage clears
     * it.
     */
    public boolean frameAvailable;
    /**
     * Whether the SurfaceTexture holds a frame not yet latched; it is set even while paused so the
     * next latch still takes the newest frame, and it is the only flag awaitNewImageForSaving
     * waits on.
     */
    private boolean newFrame;

    private final GlFilter mainFilter;
    /**
     * This list and the setter-given lists below are skipped in draw while null.
     */
    private final GlFilterList filterList;
    private GlFilterList stickerFilterList;
    private GlFilterList fxFilterList;
    private GlFilterList artFxFilterList;
    private GlFilterList imageFilterList;
    private GlFilterList transitionFilterList;
    private GlAdjustmentFilterList adjustmentFilterList;
    /**
     * Draws the decoder texture into the first framebuffer and is the only filter given the
     * frame's transform matrix.
     */
    private final TestFilter testFilter = new TestFilter();

    private Resolution outputResolution = new Resolution();
    private Resolution inputResolution;
    private FillMode fillMode;
    private FillModeCustomItem fillModeCustomItem;
    private boolean flipVertical;
    private boolean flipHorizontal;
    private Context context;

    /**
     * 0 means no texture, which lets release delete it only once.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Identity until the first latch, so draw can run before any frame with untransformed
     * coordinates.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Volatile because the size may be set from another thread while draw reads it.
     */
    private volatile int previewWidth;
    private volatile int previewHeight;
    /**
     * Two targets used in turn, so a filter never samples the texture it is writing into.
     */
    private final Fbo[] fbos = {new Fbo(), new Fbo()};

    /**
     * These flags are written without the lock and without a notify, so a waiting awaitNewImage
     * sees stop or destroy only at its next 30 ms check.
     */
    private volatile boolean stopped;
    private volatile boolean destroyed;
    private volatile boolean paused;
    private volatile boolean released;

    public DecoderOutputSurface(GlFilter mainFilter, GlFilterList filterList) {
        this.mainFilter = mainFilter;
        this.filterList = filterList;
    }

    public void setStickerFilterList(GlFilterList stickerFilterList) {
        this.stickerFilterList = stickerFilterList;
    }

    public void setFxFilterList(GlFilterList fxFilterList) {
        this.fxFilterList = fxFilterList;
    }

    public void setArtFxFilterList(GlFilterList artFxFilterList) {
        this.artFxFilterList = artFxFilterList;
    }

    public void setImageFilterList(GlFilterList imageFilterList) {
        this.imageFilterList = imageFilterList;
    }

    public void setTransitionFilterList(GlFilterList transitionFilterList) {
        this.transitionFilterList = transitionFilterList;
    }

    public void setAdjustmentFilterList(GlAdjustmentFilterList adjustmentFilterList) {
        this.adjustmentFilterList = adjustmentFilterList;
    }

    /** The size drawn into until setPreviewSize gives another. */
    public void setOutputResolution(Resolution outputResolution) {
        this.outputResolution = outputResolution;
    }

    public void setInputResolution(Resolution inputResolution) {
        this.inputResolution = inputResolution;
    }

    public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    public void setFillModeCustomItem(FillModeCustomItem fillModeCustomItem) {
        this.fillModeCustomItem = fillModeCustomItem;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Makes the decoder's texture and the programs; the EGL context must be current. */
    public void setup() {
        // The texture must exist before the SurfaceTexture that feeds it; external textures allow
        // only clamp-to-edge wrapping.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(textureId);
        // The listener is set before the Surface is handed out, so no early frame goes unnoticed.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
        testFilter.setup();
        mainFilter.setup();
    }

    /** The size of the target drawn into. */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public TestFilter getTestFilter() {
        return testFilter;
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // May run on a thread other than the renderer; notifyAll wakes either kind of wait.
        synchronized (frameSyncObject) {
            if (!paused) {
                frameAvailable = true;
            }
            newFrame = true;
            frameSyncObject.notifyAll();
        }
    }

    /**
     * Waits for a decoder frame or a render request and latches the newest frame. Until the first
     * frame has passed (passFirstFrame false) it waits at most one 30 ms step, so the preview
     * draws even before the player delivers. Stopping or destroying ends the wait with an
     * exception, which ends the caller's loop.
     */
    public void awaitNewImage(boolean passFirstFrame) {
        synchronized (frameSyncObject) {
            // With passFirstFrame false and no frame, this checks the flags, waits up to 30 ms,
            // breaks, and latches nothing unless a frame came meanwhile, so the old texture is
            // drawn again. With true it loops, rechecking the flags each step. If frameAvailable
            // is already set, the flags are not checked at all.
            while (!frameAvailable) {
                if (stopped || destroyed) {
                    throw new IllegalStateException("decoder surface stopped");
                }
                waitForFrame(30);
                if (!passFirstFrame) {
                    break;
                }
            }
            frameAvailable = false;
            // Getting past the wait ends a pause, so decoder frames count again.
            paused = false;
        }
        // Latching runs outside the lock, so the frame callback is never blocked by the GL call.
        latchFrame();
    }

    /** Waits for the decoder's next frame, up to timeoutMs (0: 2.5 s), and latches it. */
    public void awaitNewImageForSaving(int timeoutMs) {
        // The deadline is fixed once and left is recomputed after each wake, so early or spurious
        // wakeups do not extend it; timeoutMs 0 gives 2500 ms in all.
        long deadline = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : 2500);
        synchronized (frameSyncObject) {
            // Ignores pause and leaves frameAvailable as it was; a timeout throws to the caller.
            while (!newFrame) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("frame wait timed out");
                }
                waitForFrame(left);
            }
        }
        latchFrame();
    }

    private void waitForFrame(long ms) {
        try {
            frameSyncObject.wait(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt status, then turns the interruption into the same exception
            // that ends the other waits.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("frame wait interrupted", e);
        }
    }

    private void latchFrame() {
        boolean latch;
        synchronized (frameSyncObject) {
            // Read and cleared together under the lock, so a frame arriving meanwhile sets
            // newFrame again for the next latch.
            latch = newFrame;
            newFrame = false;
        }
        // Must run on the thread whose context owns the texture; skipped after setReleased(true)
        // so the SurfaceTexture is no longer touched.
        if (latch && !released) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
    }

    /** Draws the latched frame at positionMs of the edit for the preview. */
    public void drawImage(int positionMs, Vector<VideoBean> videoBeans, int playbackState, float ratio) {
        // The playback state reaches testFilter before the shared draw path runs.
        testFilter.setPlaybackState(playbackState);
        draw(positionMs);
    }

    /** Draws the latched frame at ptsMs of the edit for the export. */
    public void drawImageForSaving(long ptsMs, Vector<VideoBean> videoBeans, int nextIndex) {
        draw(ptsMs);
    }

    private void draw(long positionMs) {
        if (released || destroyed) {
            return;
        }
        // A preview size above zero wins: a 1080x1920 preview sizes both framebuffers and the
        // final viewport at 1080x1920; otherwise the output resolution is used.
        int width = previewWidth > 0 ? previewWidth : outputResolution.width();
        int height = previewHeight > 0 ? previewHeight : outputResolution.height();
        int currentFbo = 0;
        fbos[0].bind(width, height);
        testFilter.setTexMatrix(texMatrix);
        testFilter.draw(textureId, positionMs);
        int texture = fbos[0].texture;
        // Array order is stacking order: later lists draw over earlier results, so stickers end up
        // on top.
        GlFilterList[] lists = {filterList, adjustmentFilterList, fxFilterList, artFxFilterList,
                imageFilterList, transitionFilterList, stickerFilterList};
        for (GlFilterList list : lists) {
            if (list == null) {
                continue;
            }
            // Each active period switches to the other framebuffer and reads the last result: two
            // periods write fbo 1, then fbo 0; with none, the test filter's texture goes straight
            // through.
            for (GlFilterPeriod period : list.getActivePeriods(positionMs)) {
                currentFbo = 1 - currentFbo;
                fbos[currentFbo].bind(width, height);
                period.getFilter().draw(texture, positionMs);
                texture = fbos[currentFbo].texture;
            }
        }
        // Framebuffer 0 is the current EGL surface, so only the main filter's copy reaches the
        // screen or encoder.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mainFilter.draw(texture, positionMs);
    }

    /**
     * Skips drawing and makes awaitNewImage throw; it frees nothing.
     */
    public void setDestroy(boolean destroy) {
        destroyed = destroy;
    }

    /**
     * Affects only awaitNewImage, which then throws; draw still runs.
     */
    public void stop() {
        stopped = true;
    }

    /** Stops drawing new decoder frames until the next render request. */
    public void pause() {
        paused = true;
    }

    /**
     * Stops latching and drawing; release() does not set it.
     */
    public void setReleased(boolean released) {
        this.released = released;
    }

    /** Frees the texture, the surfaces and the programs; the EGL context must be current. */
    public void release() {
        // Offscreen targets and programs go first, then the Surface, its SurfaceTexture and last
        // the texture they fed.
        for (Fbo fbo : fbos) {
            fbo.release();
        }
        testFilter.release();
        mainFilter.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    /** A framebuffer with a texture to draw into, remade when the size changes. */
    private static final class Fbo {
        int framebuffer;
        int texture;
        int width;
        int height;

        void bind(int w, int h) {
            // Remade on first use or on any size change, freeing the old pair first; at a steady
            // size it is reused every frame.
            if (framebuffer == 0 || w != width || h != height) {
                release();
                int[] ids = new int[1];
                GLES20.glGenFramebuffers(1, ids, 0);
                framebuffer = ids[0];
                GLES20.glGenTextures(1, ids, 0);
                texture = ids[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                // Allocates storage only, with no pixel data, at 8 bits per channel.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                width = w;
                height = h;
            }
            // Every call also binds, sets the viewport and clears, so each pass starts from an
            // empty target and nothing from the previous frame shows through.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glViewport(0, 0, w, h);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        void release() {
            if (framebuffer != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
            // Zero marks it gone, so a later bind remakes it and a repeat release deletes nothing.
            framebuffer = 0;
        }
    }
}
