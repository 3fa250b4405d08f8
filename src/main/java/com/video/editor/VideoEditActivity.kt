/*
 * Runs the whole edit in one activity. It turns the picked paths into VideoBean clips held in a
 * static Vector, builds a playlist of clipped sources for the preview player, and shows one tool
 * panel at a time in place of the clip strip and the bottom bar. Each panel callback changes the
 * clips or adds filter periods on the MPlayerView, and mirrors the change into videoProcessConfig
 * or the companion's static lists. Playback progress drives the open panels through onProgress.
 * Export packs the config and the view sizes into extras for VideoProgressActivity, which also
 * reads the companion's lists.
 */
package com.video.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bean.VideoBean
import com.filter.more.filter.FilterType
import com.filter.more.filter.GlDynamicValueFilter
import com.filter.more.filter.ImageTypeVideoFilter
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.util.egl.GlFilterPeriod
import com.util.egl.VideoProcessConfig
import com.video.editor.adapter.RecyclerAdapter
import com.video.editor.audio.AudioInfo
import com.video.editor.ext.configOptions
import com.video.editor.ext.filterOptions
import com.video.editor.ext.resolveConfigPath
import com.video.editor.fragment.AdjustmentFragment
import com.video.editor.fragment.AudioManagerFragment
import com.video.editor.fragment.AudioTrimFragment
import com.video.editor.fragment.ClipFragment
import com.video.editor.fragment.FilterFragment
import com.video.editor.fragment.FxFragment
import com.video.editor.fragment.ImageTypeVideoClipFragment
import com.video.editor.listener.MyItemTouchCallback
import com.video.editor.view.CustomPlayerControlView
import com.video.editor.view.MPlayerView
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Vector

/**
 * The editor: the picked videos and images as clips one after another, the preview with its
 * controls, the clip strip, and a bottom bar that opens the tool panels. Opened by the picker with
 * the files' absolute paths in "media_paths", in pick order.
 */
class VideoEditActivity : AppCompatActivity(),
        AdjustmentFragment.OnAdjustListener,
        FxFragment.OnTouchListener,
        RecyclerAdapter.AddTransitionClickListener,
        com.video.editor.fragment.TransitionFragment.OnTransitionSelectListener,
        CustomPlayerControlView.OnProgressListener,
        AudioManagerFragment.AudioEditListener,
        ClipFragment.OnSelectionChangeListener,
        ImageTypeVideoClipFragment.OnImageTypeVideoTrimListener,
        com.video.editor.fragment.RatioFragment.OnRatioEditListener,
        com.video.editor.fragment.BackgroundFragment2.OnBackgroundEditListener,
        com.video.editor.fragment.StickerFragment.OnStickerClipSelectionChangeListener,
        com.video.editor.fragment.StickerEditFragment.StickerEditListener,
        com.video.editor.fragment.BubbleTextFragment.OnBubbleTextClipSelectionChangeListener {

    /**
     * Static, so panels and the export screen reach the edit without a reference to this activity;
     * onCreate and the init block reset it for each new edit.
     */
    companion object {
        /** The clips of the edit, in order; the panels and the export work on this list. */
        var videoBeanList = Vector<VideoBean>()

        fun getVideoBeans(): Vector<VideoBean> = videoBeanList

        /** The clips the timelines draw their thumbnails from. */
        fun getThumbnailPaths(): Vector<VideoBean> = videoBeanList

        /** Music tracks of the edit (the music panel's list), and those its Done keeps for the export. */
        val audioInfos = ArrayList<AudioInfo>()
        /**
         * Filled only by the music panel's Done, as a copy of audioInfos at that moment.
         */
        val trimmedAudioInfos = ArrayList<AudioInfo>()

        /** Where the export writes the picture before its sound is joined. */
        var outputVideoPath = ""

        /** Set by the export screen: when it closes, and while it works. */
        var exportingFlag = false
        var processingFlag = false

        /**
         * Read when an activity instance is built, as the starting videoBackgroundColor.
         */
        var defaultBackgroundColor = Color.WHITE

        /** How long an image shows at first: one thumbnail's span on the timelines. */
        private const val IMAGE_DURATION_MS = 3000L


        /** The export's sticker list, one entry per sticker view (rebuilt by updateStickerExportLists). */
        val stickerRenderBeans = ArrayList<com.filter.more.bean.StickerRenderBean>()

        /** Where and when the export draws each sticker, one per sticker view (rebuilt by updateStickerExportLists). */
        val stickerFilterInfos = ArrayList<com.filter.more.bean.StickerFilterInfoBean>()

        /** How long a sticker shows at first, from the playhead, in ms. */
        private const val STICKER_DURATION_MS = 3000L
    }

    /**
     * Built in initPreview during onCreate; the private setter keeps other classes from replacing
     * it.
     */
    lateinit var player: SimpleExoPlayer
        private set

    /** One frame per clip. */
    val thumbnailBitmaps = ArrayList<Bitmap>()

    /** When the user left, and when playback last ran (ms of the clock). */
    var lastSeekTime = 0L
    /**
     * Updated in onProgress, but only while the player is playing.
     */
    var lastPlayedTime = 0L

    /** The position on the edit's timeline, kept for the preview's render thread. */
    @Volatile
    private var totalPosition = 0L

    private lateinit var playerView: MPlayerView
    private lateinit var controlView: CustomPlayerControlView
    private lateinit var clipAdapter: RecyclerAdapter
    private var openPanel: Fragment? = null

    // region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_edit)
        lastPlayedTime = System.currentTimeMillis()
        // A fixed name in the cache directory, so each export overwrites the previous one's
        // picture file.
        outputVideoPath = File(cacheDir, "edit_output.mp4").absolutePath
        // A fresh Vector for this edit, so no clip from a previous edit carries over.
        videoBeanList = Vector()
        audioInfos.clear()
        trimmedAudioInfos.clear()
        // Paths that are neither decodable images nor videos with a duration are skipped, so the
        // clip list can be shorter than the extra.
        intent.getStringArrayListExtra("media_paths")?.forEach { addClip(it) }
        // Runs once every clip is in and before the preview and the strip are built from the list.
        VideoBean.updateTimeline(videoBeanList)
        VideoBean.currentIndex = 0
        VideoBean.selectedIndex = 0
        CustomPlayerControlView.selectedIndex = 0
        // Order matters: initClipStrip hands its adapter to playerView, and initLooks registers on
        // that adapter, so the preview comes first, then the strip, then the looks.
        initPreview()
        initClipStrip()
        initLooks()
        initBottomBar()
        findViewById<View>(R.id.tv_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.tv_export).setOnClickListener { startExport() }
    }

    override fun onResume() {
        super.onResume()
        playerView.restoreSurfaceTexture()
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; the player and its playlist live until onDestroy.
        player.playWhenReady = false
    }

    override fun onDestroy() {
        controlView.setPlayer(null)
        playerView.release()
        super.onDestroy()
    }

    /** Back asks before the edit is dropped. */
    override fun onBackPressed() {
        // The confirm listener reaches the activity through a WeakReference rather than a strong
        // one.
        AlertDialog.Builder(this)
                .setMessage(R.string.editor_exit_message)
                .setPositiveButton(R.string.editor_exit_confirm, ExitDialogListener(WeakReference(this)))
                .setNegativeButton(R.string.editor_exit_cancel, ExitDialogDismissListener)
                .show()
    }

    // endregion

    // region clips

    /** Adds a picked file as a clip: a video as it is, an image over the app's blank video. */
    private fun addClip(path: String) {
        // Decodes only the bounds: a width above 0 means the file is an image, and anything else
        // is tried as a video.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth > 0) {
            // An image clip plays the blank video as its source; the picture is drawn over the
            // clip's period by an image filter (see refreshImagePeriods).
            val blankVideo = MediaPickerActivity.copyEmptyVideo(this)
            // Without the blank video the image is dropped, so every clip in the list has a
            // source.
            if (!blankVideo.exists()) return
            val bean = VideoBean(blankVideo.path)
            bean.setImagePath(path)
            bean.setDuration(IMAGE_DURATION_MS)
            val options = BitmapFactory.Options()
            // The sample size is the long side divided by 1080, at least 1: a 2160x1620 photo
            // gives 2 and decodes at 1080x810, and a 900x600 one gives 1.
            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1080)
            val frame = BitmapFactory.decodeFile(path, options)
            // A failed decode still adds the clip, but with no cover and no thumbnail entry.
            if (frame != null) {
                bean.coverBitmap = frame
                thumbnailBitmaps.add(thumbnail(frame))
            }
            videoBeanList.add(bean)
        } else {
            val bean = VideoBean(path)
            // A file that yields no duration is not treated as a playable video and is skipped.
            if (bean.duration <= 0) return
            videoBeanList.add(bean)
            // The index of the clip just appended; added = true inserts its thumbnail rather than
            // replacing one.
            setClipFrame(videoBeanList.size - 1, true)
        }
    }

    /** A frame at the strip's size, 160 px wide. */
    private fun thumbnail(frame: Bitmap): Bitmap =
            Bitmap.createScaledBitmap(frame, 160, Math.max(1, 160 * frame.height / frame.width), true)

    /** Reorders the playlist and, once the player has it, the list and the clips' times. */
    fun moveClip(videos: Vector<VideoBean>, from: Int, to: Int) {
        playerView.moveVideo(videos, from, to)
    }

    /** A tap on a clip selects it and goes to its start. */
    override fun onItemClick(position: Int) {
        // The three static indexes are kept equal here; the panels read either currentIndex or
        // selectedIndex.
        VideoBean.currentIndex = position
        VideoBean.selectedIndex = position
        CustomPlayerControlView.selectedIndex = position
        clipAdapter.notifyDataSetChanged()
        // startTime is the clip's start on the edit's timeline, so the seek lands on the clip's
        // first frame.
        controlView.seekToTotalPosition(videoBeanList[position].startTime)
    }

    private fun initClipStrip() {
        val strip = findViewById<RecyclerView>(R.id.rv_clips)
        strip.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        clipAdapter = RecyclerAdapter(R.layout.video_clip_item, videoBeanList)
        clipAdapter.setTransitionClickListener(this)
        strip.adapter = clipAdapter
        // Drag reordering of the strip goes through MyItemTouchCallback on the same adapter.
        ItemTouchHelper(MyItemTouchCallback(clipAdapter)).attachToRecyclerView(strip)
        playerView.setSectionVideoAdapter(clipAdapter)
    }

    // endregion

    // region preview

    private fun initPreview() {
        player = SimpleExoPlayer.Builder(this).build()
        // One ClippingMediaSource per clip, in list order, so playlist window i is clip i; later
        // edits replace or insert windows by that index.
        val mediaSource = ConcatenatingMediaSource()
        val factory = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(this))
        for (bean in videoBeanList) {
            val source = factory.createMediaSource(MediaItem.fromUri(Uri.fromFile(File(bean.path))))
            // ClippingMediaSource takes microseconds, hence the ms times 1000: a trim of
            // 2000..5000 ms becomes 2,000,000..5,000,000 µs.
            mediaSource.addMediaSource(ClippingMediaSource(source, bean.startTimeInURL * 1000, bean.endTimeInURL * 1000))
        }
        player.setMediaSource(mediaSource)
        player.prepare()
        // The non-null assertion fails at once if the layout lacks the view.
        playerView = findViewById<MPlayerView>(R.id.player_view)!!
        playerView.setVideoBeanList(videoBeanList)
        playerView.setPlayer(player)
        playerView.setConcatenatingMediaSource(mediaSource)
        playerView.setCurrentVideoIndex(0)
        playerView.initPreview()
        // as the preview starts: a single clip in its own ratio, which its split parts keep
        if (videoBeanList.size == 1) {
            videoSaveRatioName = "original"
            videoBeanList[0].ratioName = videoSaveRatioName
        }
        controlView = findViewById<CustomPlayerControlView>(R.id.player_control_view)!!
        controlView.setVideoBeanList(videoBeanList)
        // The control view reports playback to onProgress, which keeps totalPosition and the open
        // panels in step.
        controlView.setPlayer(player)
        controlView.setOnProgressListener(this)
    }

    fun getTotalPosition(): Long = totalPosition

    /** Volume of the clips' own sound, 0 to 100. */
    fun setVoiceVolume(volume: Int) {
        // Maps 0..100 onto 0..1: 50 gives 0.5.
        playerView.setVoice(volume / 100f)
    }

    /** Keeps the position for the render thread; a new clip gets its ratio in the preview. */
    override fun onProgress(totalPosition: Long, clipIndex: Int) {
        this.totalPosition = totalPosition
        fxPanel?.setIndicatorPosition(totalPosition)
        updateClipPanel()
        updateStickerTimeline()
        if (player.isPlaying) {
            lastPlayedTime = System.currentTimeMillis()
        }
        // Only when playback crosses into another clip: the preview switches its index, decoder
        // and ratio to that clip. The bounds check keeps an index past the list's end from being
        // used.
        if (clipIndex != MPlayerView.mCurrentVideoIndex && clipIndex < videoBeanList.size) {
            playerView.setCurrentVideoIndex(clipIndex)
            playerView.setDecoderValue(clipIndex)
            val bean = videoBeanList[clipIndex]
            playerView.applyRatio(bean.ratioName, bean.videoRatio, bean)
        }
        // Called on every tick; onMusicProgress returns early unless the music panel's view
        // exists.
        onMusicProgress(totalPosition)
    }

    // endregion

    // region bottom bar

    /** A tool of the bottom bar: its label, its icon, and what opens its panel. */
    class BarEntry(val label: Int, val icon: Int, val open: () -> Unit)

    /** The bar's tools in order; each panel adds its one entry here. */
    private fun barEntries(): List<BarEntry> = listOf(
            BarEntry(R.string.clip_trim, R.drawable.ic_clip_trim) { openClipPanel(false) },
            BarEntry(R.string.clip_split, R.drawable.ic_clip_split) { openClipPanel(true) },
            BarEntry(R.string.looks_filter, R.drawable.looks_bar_filter) { openFilterPanel() },
            BarEntry(R.string.looks_adjust, R.drawable.looks_bar_adjust) { openAdjustPanel() },
            BarEntry(R.string.looks_effects, R.drawable.looks_bar_effects) { openFxPanel() },
            BarEntry(R.string.ratio_panel, R.drawable.ic_bar_ratio) { showPanel(ratioPanel) },
            BarEntry(R.string.background_panel, R.drawable.ic_bar_background) { showPanel(backgroundPanel) },
            BarEntry(R.string.editor_sticker, R.drawable.editor_sticker) { openStickerEditPanel() },
            BarEntry(R.string.music_tool, R.drawable.ic_music) { openMusicPanel() },
            BarEntry(R.string.text_panel, R.drawable.ic_bar_text) { openBubbleTextPanel() },
            BarEntry(R.string.transition_panel, R.drawable.ic_bar_transition) { openTransitionPanel() },
    )

    /**
     * Builds one TextView per entry at runtime, label under icon, in barEntries order.
     */
    private fun initBottomBar() {
        val bar = findViewById<LinearLayout>(R.id.ll_bottom_bar)
        // 8 dp converted to pixels once and used for every item.
        val padding = com.video.editor.util.DisplayUtil.dipToPx(8f)
        for (entry in barEntries()) {
            val item = TextView(this)
            item.setText(entry.label)
            item.setTextColor(Color.WHITE)
            item.gravity = Gravity.CENTER
            item.setPadding(padding, padding, padding, padding)
            item.setCompoundDrawablesWithIntrinsicBounds(0, entry.icon, 0, 0)
            // Each lambda captures its own entry, so a tap opens that entry's panel.
            item.setOnClickListener { entry.open() }
            bar.addView(item)
        }
    }

    /** Shows a tool panel in place of the clip strip and the bar; a panel once added is shown again. */
    fun showPanel(panel: Fragment) {
        val fragments = supportFragmentManager
        // A first showing adds the panel hidden and then shows it: the same two steps as for a
        // panel that addPanelHidden added earlier.
        if (!panel.isAdded) {
            fragments.beginTransaction().add(R.id.panel_container, panel).hide(panel).commitNow()
        }
        // commitNow makes the panel's view exist on return; openMusicPanel reads panel.view right
        // after this.
        fragments.beginTransaction().show(panel).commitNow()
        // Only one panel is remembered, so callers that switch panels call closePanel first.
        openPanel = panel
        findViewById<View>(R.id.edit_layout).visibility = View.GONE
        findViewById<View>(R.id.panel_container).visibility = View.VISIBLE
    }

    /** Hides the open panel (its confirm and cancel call this) and brings back the strip and the bar. */
    fun closePanel() {
        // Hides rather than removes, so a panel keeps its state for the next open; the filter
        // panel removes itself after this.
        openPanel?.let { supportFragmentManager.beginTransaction().hide(it).commitNow() }
        openPanel = null
        findViewById<View>(R.id.panel_container).visibility = View.GONE
        findViewById<View>(R.id.edit_layout).visibility = View.VISIBLE
    }

    // endregion

    // region clip panel

    private var clipFragment: ClipFragment? = null
    private var imageClipFragment: ImageTypeVideoClipFragment? = null

    /** Set while the clip being trimmed plays its whole file, so that the panel's times are the player's. */
    private var wholeClipPlaying = false

    /**
     * Trim and Split of the bar: the clip panel in that mode for the selected video clip, the
     * duration panel for an image clip. Out of the list, the panel (once added) says so and stays shut.
     */
    private fun openClipPanel(split: Boolean) {
        // getOrNull: currentIndex may point past the list's end, and bean is then null.
        val bean = videoBeanList.getOrNull(VideoBean.currentIndex)
        // An image clip gets the duration panel, which is made once and kept.
        if (bean != null && bean.isImage) {
            val panel = imageClipFragment ?: ImageTypeVideoClipFragment.newInstance().also {
                it.setTrimListener(this)
                imageClipFragment = it
            }
            // Added hidden first, so loadVideoBean runs with the panel's view in place before the
            // panel shows.
            addPanelHidden(panel)
            panel.loadVideoBean()
            showPanel(panel)
            return
        }
        val panel = clipFragment ?: ClipFragment.newInstance().also {
            it.setSelectionChangeListener(this)
            it.setPlayerControl(controlView)
            clipFragment = it
        }
        // With no clip the panel is not added; if it was never added before, the open stops at the
        // next line.
        if (bean != null) addPanelHidden(panel)
        if (!panel.isAdded) return
        panel.loadVideoBean()
        // Stops before showPanel when there is no clip.
        if (bean == null) return
        showPanel(panel)
        if (split) panel.switchToSplit() else panel.switchToTrim()
        // Syncs the panel's bar with the player at once, rather than on the next progress tick.
        updateClipPanel()
    }

    /** Adds a panel, hidden, so that it can load its clip before it shows. */
    private fun addPanelHidden(panel: Fragment) {
        if (!panel.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.panel_container, panel).hide(panel).commitNow()
        }
    }

    /** While the clip panel shows, its bar follows the player. */
    private fun updateClipPanel() {
        val panel = clipFragment
        // An identity check: the panel may be added but hidden, and is then not updated.
        if (panel == null || openPanel !== panel) return
        // The position within the current playlist window, not the edit's total position. In trim
        // the window plays the whole file, so this is file time; otherwise it is time from the
        // clip's start.
        val position = player.currentPosition.toInt()
        if (panel.trimMode == 0) panel.updateProgress(position) else panel.updateSplitProgress(position)
    }

    override fun onTrimSelected() {
        val bean = videoBeanList[VideoBean.currentIndex]
        wholeClipPlaying = true
        // Swaps the window for the whole file, 0..fileDuration, and shows the clip's current
        // start: a clip trimmed to 2000..5000 of a 10000 ms file now plays 0..10000 and opens at
        // 2000.
        setClipSource(VideoBean.currentIndex, 0, bean.fileDuration, bean.startTimeInURL)
    }

    override fun onSplitSelected() {
        // Moving from trim to split puts the trimmed part back, so split positions are ms from the
        // clip's start.
        if (wholeClipPlaying) restoreClipSource()
    }

    /** The panel bounds and seeks the player itself. */
    override fun onTrimRangeChanged(startMillSec: Long, endMillSec: Long, fromUser: Boolean) {
    }

    override fun onSplitPositionChanged(position: Long) {
        // Split scrubbing seeks and stays paused.
        seekInClip(position, false)
    }

    override fun onCutPositionChanged(position: Long, fromUser: Boolean) {
        // Plays on from the new position only when the user moved it.
        seekInClip(position, fromUser)
    }

    override fun onTrimConfirm(start: Long, end: Long) {
        wholeClipPlaying = false
        // The window still holds the whole file; clipChanged then replaces it with the new bounds
        // and rebuilds the timeline, the frame and the strip.
        videoBeanList[VideoBean.currentIndex].setTrimRange(start, end)
        clipChanged(VideoBean.currentIndex, false)
        closePanel()
    }

    override fun onTrimCancel() {
        // Puts back the clip's saved bounds, since trim mode may have swapped in the whole file.
        restoreClipSource()
        closePanel()
    }

    /** Cuts the clip in two at position (ms from its start); the second part follows the first. */
    override fun onSplitConfirm(position: Long) {
        val index = VideoBean.currentIndex
        val bean = videoBeanList[index]
        // Splits only at a point strictly inside the clip; at 0 or at the end one part would be
        // empty, and the panel just closes.
        if (position > 0 && position < bean.duration) {
            val second = VideoBean(bean.path)
            // position is ms from the clip's start, while trim ranges are file times: a clip at
            // 2000..8000 cut at 1500 becomes 2000..3500 and 3500..8000.
            second.setTrimRange(bean.startTimeInURL + position, bean.endTimeInURL)
            second.ratioName = bean.ratioName
            second.videoRatio = bean.videoRatio
            // The cut after the original clip now follows the second part, so its transition moves
            // there and the first part gets none.
            second.transitionIcon = bean.transitionIcon
            bean.transitionIcon = 0
            bean.setTrimRange(bean.startTimeInURL, bean.startTimeInURL + position)
            videoBeanList.add(index + 1, second)
            // Inserts the second part's window, frame and thumbnail, then refreshes the first
            // part's.
            clipChanged(index + 1, true)
            clipChanged(index, false)
        }
        closePanel()
    }

    override fun onSplitCancel() {
        closePanel()
    }

    /** The image clip's new duration (ms). */
    override fun onConfirm(trimTime: Long) {
        // selectedIndex is set together with currentIndex on a tap, so it is the clip the duration
        // panel opened for.
        videoBeanList[VideoBean.selectedIndex].setDuration(trimTime)
        clipChanged(VideoBean.selectedIndex, false)
        closePanel()
    }

    override fun onCancel() {
        closePanel()
    }

    private fun seekInClip(position: Long, play: Boolean) {
        player.playWhenReady = false
        // Seeks inside window currentIndex, so position is ms in that clip's window, not in the
        // edit's total time.
        player.seekTo(VideoBean.currentIndex, position)
        player.playWhenReady = play
    }

    private fun restoreClipSource() {
        wholeClipPlaying = false
        val bean = videoBeanList[VideoBean.currentIndex]
        // Back to the saved trim bounds, shown from the window's start.
        setClipSource(VideoBean.currentIndex, bean.startTimeInURL, bean.endTimeInURL, 0)
    }

    /** After a change to the clip at index (added: a new one): the playlist, the timeline, its frame, the strip. */
    private fun clipChanged(index: Int, added: Boolean) {
        val bean = videoBeanList[index]
        // Replaces window index, or inserts one there when added is true, using the clip's current
        // bounds.
        setClipSource(index, bean.startTimeInURL, bean.endTimeInURL, 0, added)
        // The edit's timeline times are recomputed after every change of bounds.
        VideoBean.updateTimeline(videoBeanList)
        // Image clips keep the cover set in addClip; only video clips take a new first frame.
        if (!bean.isImage) setClipFrame(index, added)
        clipAdapter.notifyDataSetChanged()
    }

    /**
     * Puts the file's part from startMs to endMs in the playlist at index, in place of the source
     * there unless added, then shows positionMs of it, paused.
     */
    private fun setClipSource(index: Int, startMs: Long, endMs: Long, positionMs: Long, added: Boolean = false) {
        val playlist = playerView.getConcatenatingMediaSource()
        val file = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(this))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(File(videoBeanList[index].path))))
        // Removing and adding at the same index keeps the other windows in place: replacing window
        // 2 of 4 leaves windows 0, 1 and 3 where they were.
        if (!added) playlist.removeMediaSource(index)
        // The add is asynchronous; the action runs on the main looper once the new window exists,
        // and only then can seekTo(index, ...) reach it.
        playlist.addMediaSource(index, ClippingMediaSource(file, startMs * 1000, endMs * 1000), Handler(Looper.getMainLooper())) {
            // Paused, so the changed clip shows as a still frame at positionMs.
            player.playWhenReady = false
            player.seekTo(index, positionMs)
        }
    }

    /** The video clip's first frame: its cover, its frame in thumbnailBitmaps, its thumbnail in the strip. */
    private fun setClipFrame(index: Int, added: Boolean) {
        val bean = videoBeanList[index]
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(bean.path)
            // The ms start times 1000 is the µs time getFrameAtTime takes, so the frame is the
            // trimmed clip's first frame.
            retriever.getFrameAtTime(bean.startTimeInURL * 1000)
        } catch (e: RuntimeException) {
            null
        } finally {
            // The retriever is released whether the frame came back or an exception was thrown; a
            // RuntimeException gives null, and the method returns with nothing changed.
            retriever.release()
        } ?: return
        bean.coverBitmap = frame
        val thumbnail = thumbnail(frame)
        if (added) {
            // min keeps the insert in range when fewer thumbnails exist than clips, so the add
            // never goes past the list's end.
            thumbnailBitmaps.add(Math.min(index, thumbnailBitmaps.size), thumbnail)
        } else if (index < thumbnailBitmaps.size) {
            // A replacement at an index beyond the list is skipped rather than thrown.
            thumbnailBitmaps[index] = thumbnail
        }
        // Named by the path's hash and the trim start, so the two parts of a split file get
        // separate files, while the same file and start overwrite one file.
        val file = File(cacheDir, "thumb_" + bean.path.hashCode() + "_" + bean.startTimeInURL + ".jpg")
        // use closes the stream even if compress throws; the JPEG is written at quality 85.
        FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bean.thumbnailPath = file.absolutePath
    }

    // endregion

    // region looks panels: filter, adjustment, effects

    /** The edit's filters as the export builds them again; the export hands it on as "videoProcessConfig". */
    val videoProcessConfig = VideoProcessConfig()

    /** The look chosen in the filter panel, the export's "videoFilterName". */
    val videoFilterName: String
        get() = filterOptions()[filterSelection].optionName

    /**
     * An index into filterOptions(); 0 is the no-look option.
     */
    private var filterSelection = 0
    /**
     * The look's period on the preview, kept so it can be removed when another look is chosen.
     */
    private var filterPeriod: GlFilterPeriod? = null
    private var adjustPanel: AdjustmentFragment? = null
    /**
     * One image filter per clip object, reused across refreshes, so a clip keeps its filter when
     * it moves.
     */
    private val imageFilters = HashMap<VideoBean, ImageTypeVideoFilter>()
    /**
     * The image clips' times at the last refresh; a strip change triggers a rebuild only when they
     * differ.
     */
    private var lastImageClipTimes = ""
    /**
     * The effect being pressed, open-ended until it is released.
     */
    private var heldEffect: GlFilterPeriod? = null
    private var heldEffectConfig: VideoProcessConfig.FilterConfig? = null
    /**
     * Effects released since the panel's last confirm or cancel, each with its config; cancel
     * removes these periods, confirm keeps them.
     */
    private val editedEffects = ArrayList<Pair<GlFilterPeriod, VideoProcessConfig.FilterConfig>>()

    /** The image clips' pictures, and again whenever the clip strip shows new times (a move). */
    private fun initLooks() {
        // Every notifyDataSetChanged of the strip lands in onChanged; comparing the time string
        // skips rebuilds when no image clip moved.
        clipAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (imageClipTimes() != lastImageClipTimes) refreshImagePeriods()
            }
        })
        refreshImagePeriods()
    }

    /**
     * Comma-joined, with video clips as empty entries, so a reorder changes the string too: an
     * image at 0..3000, a video, then an image at 8000..11000 give "0-3000, , 8000-11000".
     */
    private fun imageClipTimes(): String =
            videoBeanList.joinToString { if (it.isImage) "${it.startTime}-${it.endTime}" else "" }

    /** One picture period per image clip, on the preview and in the export config; call it after the clips' times change. */
    fun refreshImagePeriods() {
        lastImageClipTimes = imageClipTimes()
        // Rebuilt from scratch: the preview's image periods and the config list are both cleared
        // first.
        playerView.clearImageFilters()
        val configs = videoProcessConfig.imageTypeVideoFilterConfigList
        configs.clear()
        videoBeanList.forEachIndexed { index, bean ->
            if (bean.isImage) {
                val filter = imageFilters.getOrPut(bean) { ImageTypeVideoFilter() }
                // Given the clip's cover on every refresh; the cover was set in addClip.
                filter.setImageBitmap(bean.coverBitmap)
                playerView.addImageFilterPeriod(bean.startTime, bean.endTime, filter)
                // The times are the clip's span on the edit's timeline; videoBeanIndex ties the
                // entry to its clip.
                val config = VideoProcessConfig.FilterConfig(FilterType.IMAGE, bean.startTime, bean.endTime)
                config.videoBeanIndex = index
                configs.add(config)
            }
        }
        // Redraws now, since the player may be paused.
        playerView.requestRender()
    }

    /** The filter panel, made afresh on each open so it marks the look in use; cancel brings that look back. */
    private fun openFilterPanel() {
        // The look in use when the panel opened, restored on cancel.
        val opened = filterSelection
        val panel = FilterFragment.newInstance(0, opened, getString(R.string.looks_filter), filterOptions())
        // Each tap previews the look at once; only cancel undoes it.
        panel.setCallback { index, _ -> chooseFilter(index) }
        panel.setEditListener(object : FilterFragment.OnFilterEditListener {
            override fun onCancelClicked() {
                chooseFilter(opened)
                closeFilterPanel(panel)
            }

            override fun onConfirmClicked() = closeFilterPanel(panel)
        })
        showPanel(panel)
    }

    private fun closeFilterPanel(panel: FilterFragment) {
        closePanel()
        // Removed, not just hidden, since each open builds a new panel.
        supportFragmentManager.beginTransaction().remove(panel).commitNow()
    }

    /** Puts the look over the whole edit on the preview and into the export config; the first option is none. */
    private fun chooseFilter(index: Int) {
        filterSelection = index
        val name = videoFilterName
        // Only the period this method added is removed; other periods in the list stay.
        filterPeriod?.let { playerView.filterList.filterPeriods.remove(it) }
        filterPeriod = null
        // At most one look: the config list is emptied and gets only the new one.
        videoProcessConfig.filterConfigList.clear()
        if (index > 0) {
            val filter = FilterType.createGlFilter(name, resolveConfigPath(name), this)
            // 0 to Long.MAX_VALUE covers the whole edit whatever its length: contains() is true
            // for every position from 0 up.
            filterPeriod = playerView.addFilterPeriod(0, Long.MAX_VALUE, filter)
            videoProcessConfig.filterConfigList.add(VideoProcessConfig.FilterConfig(name, 0, Long.MAX_VALUE))
        }
        playerView.requestRender()
    }

    private fun openAdjustPanel() {
        // Made once and kept, so its sliders keep their values between opens.
        val panel = adjustPanel ?: AdjustmentFragment().also { adjustPanel = it }
        panel.setPlayerView(playerView)
        showPanel(panel)
    }

    override fun onAdjustConfirmed() {
        keepAdjustments()
        closePanel()
    }

    override fun onAdjustCancelled() {
        // Like confirm, cancel records the adjustments that the preview shows now.
        keepAdjustments()
        closePanel()
    }

    /** The adjustments on the preview that are not 0 go into the export config with their values. */
    private fun keepAdjustments() {
        val configs = videoProcessConfig.adjustFilterConfigList
        configs.clear()
        for (period in playerView.adjustFilterList.filterPeriods) {
            // Periods whose filter is not a GlDynamicValueFilter are skipped.
            val filter = period.filter as? GlDynamicValueFilter ?: continue
            if (filter.adjustProgress != 0f) {
                // The whole edit's range, like the look's.
                val config = VideoProcessConfig.FilterConfig(filter.filterName, 0, Long.MAX_VALUE)
                config.adjustProgress = filter.adjustProgress
                configs.add(config)
            }
        }
    }

    /**
     * A touch on the effects panel's effect at index: pressed, the effect draws from here on while
     * the video plays; released, it keeps its period from the press to here, and the period's
     * config is returned.
     */
    fun onEffectTouch(index: Int, action: Int): VideoProcessConfig.FilterConfig? {
        when (action) {
            // The index picks from configOptions(), the effects panel's option list.
            MotionEvent.ACTION_DOWN -> startEffect(configOptions()[index].optionName)
            // A cancel ends the effect like a release, so a gesture that is taken away still
            // records its period.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> return endEffect()
        }
        return null
    }

    private fun startEffect(name: String) {
        // A press while another effect is held ends that one first, so at most one effect is open.
        endEffect()
        val start = controlView.getTotalCurrentPosition()
        val filter = FilterType.createGlFilter(name, "", this)
        // The filter counts its time from the press position.
        filter.startOffset = start
        // Open-ended until release: drawn at every position from the press on.
        heldEffect = playerView.addFxFilterPeriod(start, Long.MAX_VALUE, filter)
        // The end equals the start until endEffect sets it.
        heldEffectConfig = VideoProcessConfig.FilterConfig(name, start, start)
        // Starts playback so the effect can be seen while it is held.
        player.playWhenReady = true
    }

    private fun endEffect(): VideoProcessConfig.FilterConfig? {
        val held = heldEffect ?: return null
        // heldEffectConfig is set together with heldEffect in startEffect, so it is non-null here.
        val config = heldEffectConfig!!
        config.endTimeMs = controlView.getTotalCurrentPosition()
        player.playWhenReady = false
        heldEffect = null
        // The open-ended period is replaced by a closed one below.
        playerView.fxFilterList.filterPeriods.remove(held)
        // A release at or before the press position, as when nothing played in between, records
        // nothing.
        if (config.endTimeMs <= config.startTimeMs) {
            return null
        }
        // The same filter object, now drawn from press to release: pressed at 2000 and released at
        // 3500 gives a period of 2000..3500.
        editedEffects.add(playerView.addFxFilterPeriod(config.startTimeMs, config.endTimeMs, held.filter) to config)
        return config
    }

    /** The effects panel's confirm: the periods held since it opened stay and go into the export config. */
    fun confirmEffects() {
        // A still-held effect is ended first, so that it counts.
        endEffect()
        // Appended, so configs from earlier confirms stay.
        editedEffects.forEach { videoProcessConfig.fxFilterConfigList.add(it.second) }
        editedEffects.clear()
        closePanel()
    }

    /** The effects panel's cancel: the periods held since the last confirm are dropped. */
    fun cancelEffects() {
        endEffect()
        // Only the periods since the last confirm come off the preview; earlier ones and their
        // configs stay.
        editedEffects.forEach { playerView.fxFilterList.filterPeriods.remove(it.first) }
        editedEffects.clear()
        playerView.requestRender()
        closePanel()
    }


    private var fxPanel: FxFragment? = null

    private fun openFxPanel() {
        // Made once and kept.
        val panel = fxPanel ?: FxFragment().also { fxPanel = it }
        showPanel(panel)
    }

    /** Holding an effect draws it from the press to the release; the bar marks the period. */
    override fun onItemTouch(view: View, index: Int, event: MotionEvent) {
        // A non-null config means a release that kept a period; the bar moves to its end and gets
        // a marker at its start.
        onEffectTouch(index, event.actionMasked)?.let {
            fxPanel?.setIndicatorPosition(it.endTimeMs)
            fxPanel?.addMarker(it.startTimeMs, it.filterName)
        }
    }

    override fun onPositionChanged(position: Int) {
        // The panel's position is ms on the edit's timeline.
        controlView.seekToTotalPosition(position.toLong())
    }

    override fun onConfirmEdit() = confirmEffects()

    override fun onCancelEdit() = cancelEffects()
    // endregion

    // region ratio and background panels

    /**
     * The output's frame and background as chosen, for the export (VideoProgressActivity's extras of
     * the same names): the ratio (width over height) and its name; videoRatioMode 1 fits the clip
     * inside the frame, 0 fills the frame with it; videoBackMode 1 a colour, 2 the picture at
     * videoBackgroundBitmapUrl (an asset path), 0 the clip blurred.
     */
    var videoRatio = 1f
    var videoSaveRatioName = "1:1"
    var videoRatioMode = 1
    var videoBackMode = 1
    /**
     * Starts from the companion's default, as it was when this instance was built.
     */
    var videoBackgroundColor = defaultBackgroundColor
    var videoBackgroundBitmapUrl: String? = null

    /**
     * Made on first use and then kept.
     */
    private val ratioPanel by lazy { com.video.editor.fragment.RatioFragment() }
    private val backgroundPanel by lazy { com.video.editor.fragment.BackgroundFragment2() }

    override fun onRatioPreview(ratioName: String, ratio: Float) {
        // Applied to the clip on screen only; onProgress applies each clip's own ratio as playback
        // reaches that clip.
        playerView.applyRatio(ratioName, ratio, videoBeanList[MPlayerView.mCurrentVideoIndex])
    }

    /** Every clip keeps the ratio, so the preview holds it from clip to clip. */
    override fun onRatioConfirmed(ratioName: String, ratio: Float) {
        // Every clip stores the ratio, since onProgress would otherwise switch to a clip's old
        // ratio at the next cut.
        for (bean in videoBeanList) {
            bean.ratioName = ratioName
            bean.videoRatio = ratio
        }
        onRatioPreview(ratioName, ratio)
        videoSaveRatioName = ratioName
        videoRatio = ratio
        closePanel()
    }

    override fun onItemModeChanged(mode: Int) {
        playerView.setRatioMode(mode)
        videoRatioMode = mode
    }

    override fun onBgColorSelected(color: Int) {
        // Mode 1 is a colour, matching videoBackMode.
        playerView.setBackColor(color, 1)
        playerView.requestRender()
        videoBackMode = 1
        videoBackgroundColor = color
    }

    override fun onBackgroundBitmapPicked(bitmap: Bitmap, url: String) {
        // Mode 2 is the picture, matching videoBackMode.
        playerView.setOverlayBitmap(bitmap, 2)
        playerView.requestRender()
        videoBackMode = 2
        videoBackgroundBitmapUrl = url
    }

    /** TestFilter blurs the clip itself behind it for any background type but 1 and 2. */
    override fun onBlurSelected(blur: Int) {
        // The blur value is not read; background type 0 selects the blurred clip.
        playerView.getTestFilter().setBackgroundType(0)
        playerView.requestRender()
        videoBackMode = 0
    }

    // The background panel's confirm is onConfirm() in the sticker region: both listeners name it so.
    // endregion

    // region sticker panels

    /** The sticker and text views on the preview, in the order added; the sticker timeline times them. */
    val stickerViews = ArrayList<com.video.editor.view.BaseImageView>()

    /** Stickers added while the picker is open, dropped if it is cancelled. */
    private val pickedStickers = ArrayList<com.video.editor.view.BaseImageView>()
    private var stickerEditFragment: com.video.editor.fragment.StickerEditFragment? = null
    private var stickerFragment: com.video.editor.fragment.StickerFragment? = null

    /**
     * Runs at construction, in declaration order with the property initializers, before onCreate.
     */
    init {
        // a new edit starts without the stickers of the last one
        stickerRenderBeans.clear()
        stickerFilterInfos.clear()
    }

    /** The sticker timeline: the stickers' bubbles and time ranges over the clips' thumbnails. */
    private fun openStickerEditPanel() {
        val panel = stickerEditFragment ?: com.video.editor.fragment.StickerEditFragment().also {
            it.setVideoBeanList(videoBeanList)
            it.setControlView(controlView)
            it.setViewList(stickerViews)
            stickerEditFragment = it
        }
        showPanel(panel)
        // Moves the timeline to the playhead as it opens.
        updateStickerTimeline()
    }

    /** While the sticker timeline shows, it follows the playhead. */
    private fun updateStickerTimeline() {
        val panel = stickerEditFragment ?: return
        // isVisible is false while the panel is hidden in the container, so a hidden timeline is
        // not updated.
        if (panel.isVisible) panel.updateProgress(totalPosition.toInt(), false, false)
    }

    /** Puts a picked sticker on the preview, shown for 3 s from the playhead (or less before the end), and into the export. */
    fun addSticker(bitmaps: List<Bitmap>, isGif: Boolean) {
        addStickerView(com.video.editor.view.BaseImageView(this, bitmaps, isGif))
    }

    /** Puts a sticker view (a picked sticker, a text, a bubble) on the preview, the timeline and the export. */
    fun addStickerView(view: com.video.editor.view.BaseImageView) {
        val total = VideoBean.totalDuration
        // The start is the playhead, pulled back so 3 s fit before the end and never below 0: with
        // 10000 ms total and the playhead at 8500 the range is 7000..10000; with 2000 ms total it
        // is 0..2000.
        val start = Math.max(0L, Math.min(controlView.getTotalCurrentPosition(), total - STICKER_DURATION_MS))
        view.startTime = start.toInt()
        view.endTime = Math.min(start + STICKER_DURATION_MS, total).toInt()
        val container = playerView.getContainerLayout()
        // Fills the preview's container; the sticker places itself within it.
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // laid out at once, so its place for the export is known before the next layout pass
        view.layout(0, 0, container.width, container.height)
        // Only the new sticker is left in edit, so range changes from the timeline apply to it
        // alone.
        stickerViews.forEach { it.setInEdit(false) }
        view.setInEdit(true)
        stickerViews.add(view)
        // Tracked so that the picker's cancel can take it off again.
        pickedStickers.add(view)
        stickerEditFragment?.let {
            it.showBubbles(stickerViews, view, true)
            it.focusBubble(view)
        }
        // The export lists are rebuilt after every add.
        updateStickerExportLists()
    }

    /** A bubble of the bubble panel, on the preview with the text its popup types in (type: its kind, 0 here). */
    fun addSticker(bitmap: Bitmap, type: Int) {
        addBubbleText(bitmap)
    }

    /** Takes a sticker off the preview, the timeline and the export. */
    fun removeSticker(view: com.video.editor.view.BaseImageView) {
        playerView.getContainerLayout().removeView(view)
        stickerViews.remove(view)
        // Harmless when the view was not picked in the current picker session.
        pickedStickers.remove(view)
        stickerEditFragment?.removeBubble(view)
        updateStickerExportLists()
    }

    /** Rebuilds the export's sticker lists from the sticker views as they are now (the export calls this first). */
    fun updateStickerExportLists() {
        stickerRenderBeans.clear()
        stickerFilterInfos.clear()
        for (view in stickerViews) {
            // One blank render bean per sticker, matched by position with its info entry.
            stickerRenderBeans.add(com.filter.more.bean.StickerRenderBean())
            val rect = view.stickerRect
            stickerFilterInfos.add(com.filter.more.bean.StickerFilterInfoBean().apply {
                leftBottomX = rect.left.toInt()
                // Flips y so it counts from the bottom: in a view 1000 px high, a sticker whose
                // rect bottom is 800 gets 200.
                leftBottomY = (view.height - rect.bottom).toInt()
                // Rect sizes are truncated to whole pixels.
                stickerViewWidth = rect.width().toInt()
                stickerViewHeight = rect.height().toInt()
                startTimeMs = view.startTime.toLong()
                endTimeMs = view.endTime.toLong()
                isGif = view.isGif
                bitmapList = view.bitmaps
                bitmapRotation = view.stickerRotation
            })
        }
    }

    /** The timeline's "+ Sticker": the picker takes its place. */
    override fun onAddSticker() {
        // Made once; every open starts a new pick session.
        val picker = stickerFragment ?: com.video.editor.fragment.StickerFragment().also { stickerFragment = it }
        pickedStickers.clear()
        closePanel()
        showPanel(picker)
    }

    override fun onAddText() {
        addTextSticker()
    }

    /**
     * The sticker timeline's confirm: the stickers stay as they are now. The background panel's
     * confirm comes here too (its choices are already on the preview).
     */
    override fun onConfirm() {
        // The identity check tells the sticker timeline's confirm from the background panel's,
        // which only closes.
        if (openPanel === stickerEditFragment) {
            stickerViews.forEach { it.setInEdit(false) }
            updateStickerExportLists()
        }
        closePanel()
    }

    /** The picker's confirm keeps what was picked; back to the timeline. */
    override fun onConfirmed(cancel: Boolean) {
        // Clearing makes the picks permanent: a later cancel has nothing to drop.
        pickedStickers.clear()
        closePanel()
        openStickerEditPanel()
    }

    /** The picker's cancel drops what was picked; back to the timeline. */
    override fun onCancelled() {
        // Copied first, since removeSticker removes from pickedStickers during this loop.
        ArrayList(pickedStickers).forEach { removeSticker(it) }
        closePanel()
        openStickerEditPanel()
    }

    /** The stickers being edited get this range of the edit. */
    override fun onClipRangeChanged(start: Long, end: Long, isDragging: Boolean) {
        // Every sticker in edit gets the same range; addStickerView leaves only the newest sticker
        // in edit.
        stickerViews.filter { it.isInEdit }.forEach {
            it.startTime = start.toInt()
            it.endTime = end.toInt()
        }
    }

    override fun onClipPositionChanged(position: Long, isDragging: Boolean) {
        controlView.seekToTotalPosition(position)
    }

    // endregion

    // region text and bubble panels

    private var bubbleTextPanel: com.video.editor.fragment.BubbleTextFragment? = null
    private var textStickerPopup: com.video.editor.view.PopTextStickerEditView? = null
    private var bubbleTextPopup: com.video.editor.view.PopBubbleEditView? = null

    /** The bubble panel: the bubbles, and "Add Label" for a text. */
    private fun openBubbleTextPanel() {
        showPanel(bubbleTextPanel ?: com.video.editor.fragment.BubbleTextFragment().also { bubbleTextPanel = it })
    }

    /** The bubble panel's confirm: like the timeline's, it ends the edit of every sticker. */
    override fun onConfirm(selected: Boolean) {
        stickerViews.forEach { it.setInEdit(false) }
        closePanel()
    }

    /** A text on the preview, timed like a sticker; the text popup opens on it, and what is typed there shows at once. */
    fun addTextSticker() {
        val sticker = com.video.editor.view.TextSticker(this)
        addStickerView(sticker)
        val popup = textStickerPopup ?: com.video.editor.view.PopTextStickerEditView(this).also { textStickerPopup = it }
        // The popup is made once and reused; each add points its listener at the new sticker.
        popup.setOnTextSendListener { onStickerTextTyped(sticker, it) }
        popup.showTextEditor(sticker.text, sticker)
    }

    /** A bubble on the preview, timed like a sticker; the bubble popup opens to type its text. */
    private fun addBubbleText(bubble: Bitmap) {
        val view = com.video.editor.view.BubbleTextView(this, bubble)
        addStickerView(view)
        val popup = bubbleTextPopup ?: com.video.editor.view.PopBubbleEditView(this).also { bubbleTextPopup = it }
        popup.setOnTextSendListener { onStickerTextTyped(view, it) }
        // Opens with the bubble's current text from getmStr.
        popup.showEditor(view.getmStr(), view)
    }

    /** The text of a text or bubble sticker, as typed: on the preview, the timeline's bubble and the export. */
    private fun onStickerTextTyped(sticker: com.video.editor.view.TextSticker, text: String) {
        sticker.setText(text)
        // Goes to the timeline only when that panel has a view; the export lists are rebuilt
        // either way.
        if (stickerEditFragment?.view != null) stickerEditFragment!!.addBubbleView(sticker)
        updateStickerExportLists()
    }
    // endregion

    // region music panels

    private var musicPanel: AudioManagerFragment? = null

    /** The track the trim panel works on. */
    private var editedAudio: AudioInfo? = null

    /** Shows the music panel; opened again, it takes the clips' thumbnails afresh. */
    private fun openMusicPanel() {
        // Made once; the clip list and track list are passed on every open, so the panel sees
        // clips changed since the last one.
        val panel = musicPanel ?: AudioManagerFragment().also { musicPanel = it }
        panel.setVideoBeanList(videoBeanList)
        panel.setAudioInfoList(audioInfos)
        if (panel.isAdded) panel.setResumeAfterHide(true)
        showPanel(panel)
        // The view exists here because showPanel commits at once; Done is wired again on every
        // open.
        panel.view!!.findViewById<View>(R.id.tv_music_confirm).setOnClickListener { closeMusicPanel() }
    }

    /** The music panel's Done: its tracks as they stand go to the export. */
    private fun closeMusicPanel() {
        trimmedAudioInfos.clear()
        // The entries as of Done; adds or removals in audioInfos after this do not reach the
        // export until the next Done.
        trimmedAudioInfos.addAll(audioInfos)
        closePanel()
    }

    /** The music panel's edit: the trim panel opens on the track. */
    override fun onAudioEditRequested(audioInfo: AudioInfo?) {
        // Nothing happens without the music panel or a track.
        val trim = (musicPanel ?: return).trimFragment
        editedAudio = audioInfo ?: return
        trim.setAudioInfo(audioInfo)
        trim.setSelectionChangeListener(object : AudioTrimFragment.OnSelectionChangeListener {
            override fun onRangeConfirmed(startMillSec: Long, endMillSec: Long) = confirmAudioTrim(startMillSec, endMillSec)
        })
        // The music panel is hidden before the trim panel shows, since showPanel keeps only one
        // open panel.
        closePanel()
        showPanel(trim)
    }

    /** The trim panel's confirm: the track plays startMs..endMs of its file; the music panel is back. */
    fun confirmAudioTrim(startMs: Long, endMs: Long) {
        val panel = musicPanel ?: return
        // The ms bounds go in as Int, together with the edit's total duration.
        editedAudio?.setTrimRange(startMs.toInt(), endMs.toInt(), VideoBean.totalDuration)
        closePanel()
        showPanel(panel)
        panel.refreshPlaybackProgress()
    }

    /** The tracks follow the video: they play while it plays; stopped or moved, it stops and moves them. */
    private fun onMusicProgress(position: Long) {
        val panel = musicPanel ?: return
        if (panel.view == null) return
        // While the video plays the tracks are moved along; otherwise their players are paused
        // first and the panel is updated with its second argument true.
        if (player.isPlaying) {
            panel.updateProgress(position.toInt(), false, false)
        } else {
            panel.pauseAudioPlayers()
            panel.updateProgress(position.toInt(), true, false)
        }
    }
    // endregion

    // region transitions panel

    private var transitionPanel: com.video.editor.fragment.TransitionFragment? = null

    /** The clip whose following cut the transitions panel works on. */
    private var transitionClip = 0
    /**
     * Every clip's end time and transition icon at the last rebuild.
     */
    private var lastTransitionCuts = ""

    /** The strip's button after a clip: the transitions panel for the cut after it. */
    override fun onAddTransitionClick(position: Int) {
        transitionClip = position
        val panel = transitionPanel ?: com.video.editor.fragment.TransitionFragment().also {
            transitionPanel = it
            // from the first transition on, they follow the clips' times and order
            clipAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // refreshTransitions returns early when that string is unchanged, so frequent
                // strip updates cost only one string comparison.
                override fun onChanged() = refreshTransitions()
            })
        }
        // Marks the cut's current transition, or the first option when the clip's icon matches
        // none.
        panel.setSelectedName(transitionName(videoBeanList[position]) ?: com.video.editor.ext.transitionOptions()[0].optionName)
        showPanel(panel)
    }

    /** The bar's tool: the panel for the cut after the selected clip, or before it when it is the last. */
    private fun openTransitionPanel() {
        // With fewer than two clips there is no cut.
        if (videoBeanList.size < 2) {
            android.widget.Toast.makeText(this, R.string.transition_needs_two_clips, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        // The last clip has no cut after it, so the index is capped at size - 2: with 4 clips and
        // the last one selected, the cut after clip 2 opens.
        onAddTransitionClick(Math.min(VideoBean.currentIndex, videoBeanList.size - 2))
    }

    /** The chosen transition goes on the panel's cut, in place of the one there ("None" takes it off). */
    override fun onTransitionSelected(option: com.video.editor.view.BottomDialogFragment.Option) {
        val none = option.optionName == com.video.editor.ext.transitionOptions()[0].optionName
        // Icon 0 stands for no transition; transitionName later maps the icon back to an option
        // name.
        videoBeanList[transitionClip].transitionIcon = if (none) 0 else option.iconResId
        refreshTransitions()
        // The strip redraws with the new icon; its onChanged then finds the string unchanged and
        // does not rebuild again.
        clipAdapter.notifyDataSetChanged()
    }

    override fun onTransitionDone() = closePanel()

    /** The transition on the cut after the clip: the name of the option its icon is, or null for none. */
    private fun transitionName(bean: VideoBean): String? =
            com.video.editor.ext.transitionOptions().firstOrNull { it.iconResId == bean.transitionIcon }?.optionName

    /**
     * One period per cut with a transition, on the preview and in the export config: a second
     * around the cut, at most half of either clip. Rebuilt when a cut moves or its transition changes.
     */
    private fun refreshTransitions() {
        // Every end time and icon, so a move, a trim or a new transition changes the string.
        val cuts = videoBeanList.joinToString { "${it.endTime}:${it.transitionIcon}" }
        if (cuts == lastTransitionCuts) return
        lastTransitionCuts = cuts
        playerView.clearTransitions()
        val configs = videoProcessConfig.transitionFilterConfigList
        configs.clear()
        // Stops one short, since the last clip has no cut after it.
        for (index in 0 until videoBeanList.size - 1) {
            val bean = videoBeanList[index]
            val name = transitionName(bean) ?: continue
            // Half the transition's length: 500 ms, or less for short clips: clips of 3000 and 600
            // ms give min(500, 1500, 300) = 300, a 600 ms period around the cut.
            val half = minOf(500L, bean.duration / 2, videoBeanList[index + 1].duration / 2)
            val filter = FilterType.createGlFilter(name, "", this)
            // Centred on the clip's end on the edit's timeline: a cut at 5000 with half 500 gives
            // 4500..5500.
            filter.startTime = bean.endTime - half
            filter.endTime = bean.endTime + half
            playerView.addTransitionPeriod(filter.startTime, filter.endTime, filter)
            val config = VideoProcessConfig.FilterConfig(name, filter.startTime, filter.endTime)
            // The index of the clip before the cut.
            config.videoBeanIndex = index
            configs.add(config)
        }
        playerView.requestRender()
    }

    // endregion

    // region export

    private val exportRequestCode = 12

    /**
     * The export button: VideoProgressActivity makes the video of the edit as it stands, from these
     * extras and the companion's clips, music tracks and sticker lists. The edit has no music mode,
     * music file, quality choice, export range or colour factors, so those extras keep the
     * screen's defaults (musicPath, a String it needs, is empty). The frame is the preview's as it
     * stands: its container's and view's sizes as laid out, and "original" the current clip's own ratio.
     */
    fun startExport() {
        // The lists are rebuilt first, since VideoProgressActivity reads them from the companion
        // rather than from the extras.
        updateStickerExportLists()
        val intent = android.content.Intent(this, VideoProgressActivity::class.java)
                .putExtra("videoProcessConfig", videoProcessConfig)
                .putExtra("videoFilterName", videoFilterName)
                .putExtra("videoBackgroundBitmapUrl", videoBackgroundBitmapUrl ?: "")
                .putExtra("musicPath", "")
                .putExtra("videoSaveRatioName", videoSaveRatioName)
                .putExtra("videoRatio", if (videoSaveRatioName == "original") videoBeanList[MPlayerView.mCurrentVideoIndex].originalRatio else videoRatio)
                .putExtra("videoBackgackgroundColor", videoBackgroundColor)
                .putExtra("videoBackMode", videoBackMode)
                .putExtra("videoRatioMode", videoRatioMode)
                .putExtra("orgMusicVolume", player.volume)
                .putExtra("surfaceWidth", playerView.width)
                .putExtra("surfaceHeight", playerView.height)
                .putExtra("mplayerContainerWidth", playerView.getContainerLayout().width)
                .putExtra("mplayerContainerHeight", playerView.getContainerLayout().height)
        // The result comes back to onActivityResult under exportRequestCode.
        startActivityForResult(intent, exportRequestCode)
    }

    /** A saved video is told with its place; a failed export has told why itself. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a success for this request code is reported here.
        if (requestCode == exportRequestCode && resultCode == RESULT_OK) {
            // The path is read from a static field of the composer engine that the export ran.
            val path = com.filter.mp4compose.composer.Mp4ComposerEngine.outputFilePath
            android.widget.Toast.makeText(this, getString(R.string.export_saved, path), android.widget.Toast.LENGTH_LONG).show()
        }
    }

    // endregion
}
