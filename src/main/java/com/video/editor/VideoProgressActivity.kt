/*
 * Runs a video export on its own screen. onCreate reads settings from the launching intent and
 * from shared static state on VideoEditActivity, turns every saved transition, filter, effect,
 * adjustment and sticker config into a timed GL filter entry, and hands them all to an Mp4Composer
 * that starts at once. The composer reports back through a listener that stores scaled progress
 * and, on completion or failure, clears shared state on VideoEditActivity, sets the result and
 * finishes. readIntentExtras has to run before the lists are built, because those loops read the
 * config and sticker lists it assigns.
 */
package com.video.editor

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast
import com.base.common.utils.FileUtils
import com.bean.AudioInfoBean
import com.bean.VideoBean
import com.camera.function.main.util.MobClickUtil
import com.filter.more.bean.StickerFilterInfoBean
import com.filter.more.bean.StickerRenderBean
import com.filter.more.filter.FilterType
import com.filter.more.filter.GlAdjustmentFilterList
import com.filter.more.filter.GlDynamicValueFilter
import com.filter.more.filter.ImageTypeVideoFilter
import com.filter.more.stickerfilter.StickerFilter
import com.filter.mp4compose.composer.Mp4Composer
import com.util.egl.GlFilterList
import com.util.egl.GlFilterPeriod
import com.util.egl.GlFxFilterList
import com.util.egl.GlImageFilterList
import com.util.egl.GlStickerFilterList
import com.util.egl.GlTransitionFilterList
import com.util.egl.VideoProcessConfig
import com.video.editor.coom.R
import com.video.editor.ext.resolveConfigPath
import com.video.editor.util.Mp4ParseUtil
import java.io.File

class VideoProgressActivity : AppCompatActivity() {

    /**
     * These starting values hold only until readIntentExtras overwrites them, and some intent
     * defaults differ from them.
     */
    private var videoBackgroundColor = 0
    private var videoBackMode = 0
    private var videoRatioMode = 1
    private var maxProgress = 100
    private var orgMusicVolume = 1f
    private var videoQuality = 1080

    private var surfaceWidth = 720
    private var surfaceHeight = 1080
    private var mplayerContainerWidth = 720
    private var mplayerContainerHeight = 1080
    /**
     * Filled in onCreate from VideoEditActivity.trimmedAudioInfos, one bean per track in the same
     * order, then passed to the composer.
     */
    private val audioInfoBeanList = ArrayList<AudioInfoBean>()
    /**
     * Assigned in readIntentExtras; as a lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoProcessConfig: VideoProcessConfig
    /**
     * Created in exportVideo and cancelled in onDestroy.
     */
    lateinit var mp4Composer: Mp4Composer
    lateinit var stickerRenderBeanList: List<StickerRenderBean>
    lateinit var stickerFilterInfoList: List<StickerFilterInfoBean>
    private var progress: Int = 0
    private var startTimeUs = 0L
    private var endTimeUs = 0L
    private var shadowFactor = 1f
    private var highlightFactor = 0f
    private var lightFactor = 1f
    private var contrastFactor = 0f
    private var musicState = 0
    private var videoRatio = 0f
    /**
     * One list per filter kind, each holding GlFilterPeriod entries of start ms, end ms and
     * filter; onCreate fills them and exportVideo hands each to its own composer setter.
     */
    private val filterList = GlFilterList()
    private val fxFilterList = GlFxFilterList()
    private val artFxFilterList = GlFxFilterList()
    private val imageTypeVideoFilterList = GlImageFilterList()
    private val stickerFilterList = GlStickerFilterList()
    private val transitionFilterList = GlTransitionFilterList()
    private val adjustFilterList = GlAdjustmentFilterList()
    private val handler = Handler()
    private var videoFilterName = ""
    private var musicPath = ""
    private var videoBackgroundBitmapUrl = ""
    private var videoSaveRatioName = ""

    /**
     * Receives the value the composer listener computes in onProgress, already scaled to whole
     * percent.
     */
    fun setExportProgress(progress: Int) {
        this.progress = progress
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_process_activity_layout)

        // Must come first: videoProcessConfig, videoFilterName and the sticker lists used below
        // are assigned there.
        readIntentExtras()
        val filterConfigs = videoProcessConfig.filterConfigList
        val fxFilterConfigs = videoProcessConfig.fxFilterConfigList
        val artFxFilterConfigs = videoProcessConfig.artFxFilterConfigList
        val imageTypeVideoFilterConfigs = videoProcessConfig.imageTypeVideoFilterConfigList
        val adjustFilterConfigs = videoProcessConfig.adjustFilterConfigList
        val transitionFilterConfigs = videoProcessConfig.transitionFilterConfigList

        // Copies each trimmed track into an AudioInfoBean the composer takes, converting duration
        // and sample rate to Int.
        VideoEditActivity.trimmedAudioInfos.forEach {
            val bean = AudioInfoBean()
            bean.setName(it.title)
            bean.setPath(it.path)
            bean.setStartTime(it.startTime)
            bean.setDuration(it.duration.toInt())
            bean.setVolume(it.volume)
            bean.setName(it.title)
            bean.setSampleRate(it.sampleRate.toInt())
            bean.setMimeType(it.mimeType)
            bean.setTrimStart(it.startTimeInURL)
            bean.setTrimEnd(it.endTimeInURL)
            bean.setEnabled(it.enabled)
            // The file the engine cuts the track into for the mix, by its position, so the third
            // entry maps to trimedMusic2.aac.
            bean.setTrimmedPath(Environment.getExternalStorageDirectory().absolutePath + File.separator
                    + "DCIM" + File.separator + "CoolVideoEditor" + File.separator + "tempAudio"
                    + File.separator + "trimedMusic" + VideoEditActivity.trimmedAudioInfos.indexOf(it) + ".aac")
            audioInfoBeanList.add(bean)
        }

        // Transition filters get an empty second argument, while every other kind below gets the
        // path resolved from videoFilterName; the filter also carries its own start and end times.
        transitionFilterConfigs.forEach {
            val filter = FilterType.createGlFilter(it.filterName, "", this)
            filter.startTime = it.startTimeMs
            filter.endTime = it.endTimeMs
            Log.d("VideoProgressActivity", "transitionFilter size= " + transitionFilterConfigs.size)
            transitionFilterList.add(GlFilterPeriod(it.startTimeMs, it.endTimeMs, filter))
        }

        filterConfigs.forEach { filterConfig ->
            val filter = FilterType.createGlFilter(filterConfig.filterName, resolveConfigPath(videoFilterName), this)
            filterList.add(GlFilterPeriod(filterConfig.startTimeMs, filterConfig.endTimeMs, filter))
        }
        artFxFilterConfigs.forEach { filterConfig ->
            val filter = FilterType.createGlFilter(filterConfig.filterName, resolveConfigPath(videoFilterName), this)

            artFxFilterList.add(GlFilterPeriod(filterConfig.startTimeMs, filterConfig.endTimeMs, filter))
        }
        // An exception while building one entry, such as a videoBeanIndex outside videoBeanList,
        // skips only that entry and the export goes on.
        imageTypeVideoFilterConfigs.forEach { filterConfig ->
            try {
                val filter = FilterType.createGlFilter(filterConfig.filterName, resolveConfigPath(videoFilterName), this)
                if (filter is ImageTypeVideoFilter) {
                    // The index picks which clip's cover bitmap the filter draws, e.g. index 2
                    // uses the third clip's cover.
                    val bitmapVideoBean = VideoEditActivity.videoBeanList[filterConfig.videoBeanIndex]
                    filter.setImageBitmap(bitmapVideoBean.coverBitmap)
                }

                imageTypeVideoFilterList.add(
                    GlFilterPeriod(
                        filterConfig.startTimeMs,
                        filterConfig.endTimeMs,
                        filter
                    )
                )
            } catch (e: Exception) {
            }

        }
        fxFilterConfigs.forEach { filterConfig ->
            val filter = FilterType.createGlFilter(filterConfig.filterName, resolveConfigPath(videoFilterName), this)
            // Unlike the other kinds, effect filters are also told where their period begins.
            filter.startOffset = filterConfig.startTimeMs
            fxFilterList.add(GlFilterPeriod(filterConfig.startTimeMs, filterConfig.endTimeMs, filter))
        }
        adjustFilterConfigs.forEach { filterConfig ->
            val filter = FilterType.createGlFilter(filterConfig.filterName, resolveConfigPath(videoFilterName), this)
            // Only filters that accept a dynamic value are kept, after the saved adjustment amount
            // is applied; a config naming any other filter is dropped.
            if (filter is GlDynamicValueFilter) {
                filter.setAdjustProgress(filterConfig.adjustProgress)
                adjustFilterList.add(
                    GlFilterPeriod(
                        filterConfig.startTimeMs,
                        filterConfig.endTimeMs,
                        filter
                    )
                )
            }
        }
        // One StickerFilter per saved sticker, placed by its lower-left corner and view size, with
        // its frames, rotation and animation flag.
        stickerFilterInfoList.forEach {
            val stickerFilter = StickerFilter(this)
            stickerFilter.setViewport(
                it.leftBottomX,
                it.leftBottomY,
                it.stickerViewWidth,
                it.stickerViewHeight
            )
            stickerFilter.startTime = it.startTimeMs
            stickerFilter.endTime = it.endTimeMs
            stickerFilter.isAnimated = it.isGif
            stickerFilter.frameBitmaps = it.bitmapList
            stickerFilter.setRotateDegree(it.bitmapRotation)
            // The period spans the whole video; the sticker's own time range is set on the filter
            stickerFilterList.add(GlFilterPeriod(0, VideoBean.maxDuration, stickerFilter))
        }
        // Export starts straight from onCreate, writing to the output path held on
        // VideoEditActivity.
        exportVideo(VideoEditActivity.outputVideoPath)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Runs whenever the screen closes, including after the listener's finish on success or error,
     * so the cancel and release happen on every path.
     */
    override fun onDestroy() {
        super.onDestroy()
        mp4Composer.cancel()
        Mp4ParseUtil.release()
        // Written after every close, whether the export succeeded, failed or was cut short.
        VideoEditActivity.exportingFlag = true
    }

    /**
     * Builds the composer from the clip list, destination, music state and path, then applies the
     * fixed 30 fps frame rate, the short side from videoQuality, crop and container sizes, ratio
     * and background settings and every filter list filled in onCreate before starting it.
     */
    fun exportVideo(destPath: String) {
        Log.d("VideoProgressActivity", "mRatioMode = $videoRatioMode")
        Log.d("VideoProgressActivity", "mVideoBackMode = $videoBackMode")
        mp4Composer = Mp4Composer(
            VideoEditActivity.videoBeanList,
            destPath,
            this,
            musicState,
            musicPath
        )
            .setRatioMode(videoBackMode, videoRatioMode)
            .setFrameRate(30)
            .setTargetShortSide(videoQuality)
            .setCutRange(0, 0)
            .setFilterList(filterList)
            .setFxFilterList(fxFilterList)
            .setArtFxFilterList(artFxFilterList)
            .setImageFilterList(imageTypeVideoFilterList)
            .setBackgroundPath(videoBackgroundBitmapUrl)
            .setTransitionFilterList(transitionFilterList)
            .setStickerFilterList(stickerFilterList)
            .setAdjustmentFilterList(adjustFilterList)
            .setClip(shadowFactor, highlightFactor, lightFactor, contrastFactor)
            .setAudioInfos(VideoEditActivity.audioInfos as List<AudioInfoBean>)
            .setVideoRatio(videoSaveRatioName, videoRatio)
            .setCrop(surfaceWidth, surfaceHeight)
            .setContainerSize(mplayerContainerWidth, mplayerContainerHeight)
            .setStickers(stickerRenderBeanList)
            .setBackgroundColor(videoBackgroundColor)
            .setAudioInfos(audioInfoBeanList)
            .setOriginVolume(orgMusicVolume)
            .setListener(object : Mp4Composer.Listener {

                override fun onProgress(progress: Double) {
                    // Scales the composer's fraction to a whole number by truncation, e.g. 0.5
                    // gives 49 and 1.0 gives 99.
                    setExportProgress((99.0 * progress).toInt())
                }

                // On success, clears the shared processing flag and temporary audio folder, resets
                // every clip bean and clears the saved sticker infos before returning RESULT_OK.
                override fun onCompleted() {
                    VideoEditActivity.processingFlag=false
                    Log.d("VideoProgressActivity", "oncompleted")
                    FileUtils.deleteFile(FileUtils.getRootPath() + File.separator + "tempAudio")

                    for (bean in VideoEditActivity.videoBeanList) {
                        bean.reset()
                    }
                    VideoEditActivity.stickerFilterInfos.clear()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                // On failure, the flag is cleared and a save-failure analytics event is sent
                // before the UI work is posted.
                override fun onError(exception: Exception) {
                    VideoEditActivity.processingFlag=false
                    MobClickUtil.onEvent(this@VideoProgressActivity, "fail_to_save_video")
                    Log.e("生成视频", "失败")
                    Log.d("VideoProgressActivity", "exception = $exception")
                    // runOnUiThread runs this at once on the main thread or posts it there
                    // otherwise, so the toast and finish happen on the main thread whichever
                    // thread reports the error.
                    runOnUiThread {
                        val destFile = File(destPath)
                        // Removes any partial output so no half-written file is left at the
                        // destination.
                        if (destFile.exists()) {
                            destFile.delete()
                        }
                        VideoEditActivity.stickerFilterInfos.clear()
                        Toast.makeText(
                            this@VideoProgressActivity,
                            "Video exporting is failed; Error:$exception, please try again.",
                            Toast.LENGTH_LONG
                        ).show()
                        // RESULT_CANCELED tells the caller the export did not finish.
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }

                }
            })
            .start()
    }

    fun readIntentExtras() {

        // A missing extra yields null, which this cast to a non-null type rejects with an
        // exception.
        videoProcessConfig =
                intent.getSerializableExtra("videoProcessConfig") as VideoProcessConfig
        // These string extras must be present, since a null from getStringExtra cannot be stored
        // in the non-null String properties.
        videoFilterName = intent.getStringExtra("videoFilterName")
        startTimeUs = intent.getLongExtra("startTimeUs", 0)
        endTimeUs = intent.getLongExtra("endTimeUs", 0)
        // The sticker lists come from VideoEditActivity's static fields rather than from the
        // intent.
        stickerRenderBeanList = VideoEditActivity.stickerRenderBeans
        stickerFilterInfoList = VideoEditActivity.stickerFilterInfos

        // When an extra is missing its default here wins over the field initializer, so absent sF
        // or lF gives 0 rather than 1.
        shadowFactor = intent.getFloatExtra("sF", 0f)
        lightFactor = intent.getFloatExtra("lF", 0f)
        highlightFactor = intent.getFloatExtra("hF", 0f)
        contrastFactor = intent.getFloatExtra("cF", 0f)

        videoBackgroundBitmapUrl = intent.getStringExtra("videoBackgroundBitmapUrl")
        musicPath = intent.getStringExtra("musicPath")
        musicState = intent.getIntExtra("musicState", 0)
        videoSaveRatioName = intent.getStringExtra("videoSaveRatioName")
        videoRatio = intent.getFloatExtra("videoRatio", 0f)
        // The key is looked up exactly as spelled here, so the sender has to use the same
        // spelling; when it is absent, VideoEditActivity's default color is used.
        videoBackgroundColor = intent.getIntExtra(
            "videoBackgackgroundColor",
            VideoEditActivity.defaultBackgroundColor
        )
        videoBackMode = intent.getIntExtra("videoBackMode", 1)
        videoRatioMode = intent.getIntExtra("videoRatioMode", 1)
        orgMusicVolume = intent.getFloatExtra("orgMusicVolume", 1f)
        surfaceHeight = intent.getIntExtra("surfaceHeight", 1080)
        surfaceWidth = intent.getIntExtra("surfaceWidth", 720)
        mplayerContainerWidth = intent.getIntExtra("mplayerContainerWidth", 720)
        // An absent container height falls back to 720, not the field's 1080.
        mplayerContainerHeight = intent.getIntExtra("mplayerContainerHeight", 720)
        videoQuality = intent.getIntExtra("videoQuality", 1080)
    }

    /**
     * Back presses do nothing here, so the user cannot close the screen with the back key while
     * the export runs.
     */
    override fun onBackPressed() {

    }

    companion object {

    }
}
