package com.video.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bean.VideoBean
import com.example.ffmpeg2.FFmpegUtils
import com.filter.mp4compose.utils.FFmpegCommandUtils
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.video.editor.adapter.RecyclerAdapter
import com.video.editor.audio.AudioInfo
import com.video.editor.fragment.AudioManagerFragment
import com.video.editor.fragment.AudioTrimFragment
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
        RecyclerAdapter.AddTransitionClickListener,
        AudioManagerFragment.AudioEditListener,
        CustomPlayerControlView.OnProgressListener {

    companion object {
        /** The clips of the edit, in order; the panels and the export work on this list. */
        var videoBeanList = Vector<VideoBean>()

        fun getVideoBeans(): Vector<VideoBean> = videoBeanList

        /** The clips the timelines draw their thumbnails from. */
        fun getThumbnailPaths(): Vector<VideoBean> = videoBeanList

        /** Music tracks of the edit (the music panel's list), and those its Done keeps for the export. */
        val audioInfos = ArrayList<AudioInfo>()
        val trimmedAudioInfos = ArrayList<AudioInfo>()

        /** Where the export writes the picture before its sound is joined. */
        var outputVideoPath = ""

        /** Set by the export screen: when it closes, and while it works. */
        var exportingFlag = false
        var processingFlag = false

        var defaultBackgroundColor = Color.WHITE

        /** How long an image shows at first: one thumbnail's span on the timelines. */
        private const val IMAGE_DURATION_MS = 3000L

        /** The video made of an image lasts as long as an image clip may show (10 s). */
        private const val IMAGE_VIDEO_SECONDS = 10
    }

    lateinit var player: SimpleExoPlayer
        private set

    /** One frame per clip. */
    val thumbnailBitmaps = ArrayList<Bitmap>()

    /** When the user left, and when playback last ran (ms of the clock). */
    var lastSeekTime = 0L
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
        outputVideoPath = File(cacheDir, "edit_output.mp4").absolutePath
        videoBeanList = Vector()
        audioInfos.clear()
        trimmedAudioInfos.clear()
        intent.getStringArrayListExtra("media_paths")?.forEach { addClip(it) }
        VideoBean.updateTimeline(videoBeanList)
        VideoBean.currentIndex = 0
        VideoBean.selectedIndex = 0
        CustomPlayerControlView.selectedIndex = 0
        initPreview()
        initClipStrip()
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
        player.playWhenReady = false
    }

    override fun onDestroy() {
        controlView.setPlayer(null)
        playerView.release()
        super.onDestroy()
    }

    /** Back asks before the edit is dropped. */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
                .setMessage(R.string.editor_exit_message)
                .setPositiveButton(R.string.editor_exit_confirm, ExitDialogListener(WeakReference(this)))
                .setNegativeButton(R.string.editor_exit_cancel, ExitDialogDismissListener)
                .show()
    }

    // endregion

    // region clips

    /** Adds a picked file as a clip: a video as it is, an image through a video made of it. */
    private fun addClip(path: String) {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        val bean: VideoBean
        val frame: Bitmap?
        if (bounds.outWidth > 0) {
            bean = VideoBean(imageVideo(path) ?: return)
            bean.setImagePath(path)
            bean.setDuration(IMAGE_DURATION_MS)
            val options = BitmapFactory.Options()
            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1080)
            frame = BitmapFactory.decodeFile(path, options)
        } else {
            bean = VideoBean(path)
            if (bean.duration <= 0) return
            val retriever = MediaMetadataRetriever()
            frame = try {
                retriever.setDataSource(path)
                retriever.getFrameAtTime(0)
            } catch (e: RuntimeException) {
                null
            } finally {
                retriever.release()
            }
        }
        if (frame != null) {
            bean.coverBitmap = frame
            val thumbnail = Bitmap.createScaledBitmap(frame, 160, Math.max(1, 160 * frame.height / frame.width), true)
            thumbnailBitmaps.add(thumbnail)
            if (!bean.isImage) {
                val file = File(cacheDir, "thumb_" + videoBeanList.size + ".jpg")
                FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                bean.thumbnailPath = file.absolutePath
            }
        }
        videoBeanList.add(bean)
    }

    /** The video of an image, made once; null if ffmpeg could not make it. */
    private fun imageVideo(imagePath: String): String? {
        val out = File(cacheDir, "image_clips/" + File(imagePath).nameWithoutExtension + "_" + imagePath.hashCode() + ".mp4")
        if (!out.exists()) {
            out.parentFile?.mkdirs()
            val command = FFmpegCommandUtils.buildImageVideoCommand(imagePath, out.absolutePath, IMAGE_VIDEO_SECONDS)
            if (FFmpegUtils.getInstance(this).execute(command) != 0) {
                out.delete()
                return null
            }
        }
        return out.absolutePath
    }

    /** Reorders the playlist and, once the player has it, the list and the clips' times. */
    fun moveClip(videos: Vector<VideoBean>, from: Int, to: Int) {
        playerView.moveVideo(videos, from, to)
    }

    /** A tap on a clip selects it and goes to its start. */
    override fun onItemClick(position: Int) {
        VideoBean.currentIndex = position
        VideoBean.selectedIndex = position
        CustomPlayerControlView.selectedIndex = position
        clipAdapter.notifyDataSetChanged()
        controlView.seekToTotalPosition(videoBeanList[position].startTime)
    }

    private fun initClipStrip() {
        val strip = findViewById<RecyclerView>(R.id.rv_clips)
        strip.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        clipAdapter = RecyclerAdapter(R.layout.video_clip_item, videoBeanList)
        clipAdapter.setTransitionClickListener(this)
        strip.adapter = clipAdapter
        ItemTouchHelper(MyItemTouchCallback(clipAdapter)).attachToRecyclerView(strip)
        playerView.setSectionVideoAdapter(clipAdapter)
    }

    // endregion

    // region preview

    private fun initPreview() {
        player = SimpleExoPlayer.Builder(this).build()
        val mediaSource = ConcatenatingMediaSource()
        val factory = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(this))
        for (bean in videoBeanList) {
            val source = factory.createMediaSource(MediaItem.fromUri(Uri.fromFile(File(bean.path))))
            mediaSource.addMediaSource(ClippingMediaSource(source, bean.startTimeInURL * 1000, bean.endTimeInURL * 1000))
        }
        player.setMediaSource(mediaSource)
        player.prepare()
        playerView = findViewById<MPlayerView>(R.id.player_view)!!
        playerView.setVideoBeanList(videoBeanList)
        playerView.setPlayer(player)
        playerView.setConcatenatingMediaSource(mediaSource)
        playerView.setCurrentVideoIndex(0)
        playerView.initPreview()
        controlView = findViewById<CustomPlayerControlView>(R.id.player_control_view)!!
        controlView.setVideoBeanList(videoBeanList)
        controlView.setPlayer(player)
        controlView.setOnProgressListener(this)
    }

    fun getTotalPosition(): Long = totalPosition

    /** Volume of the clips' own sound, 0 to 100. */
    fun setVoiceVolume(volume: Int) {
        playerView.setVoice(volume / 100f)
    }

    /** Keeps the position for the render thread; a new clip gets its ratio in the preview. */
    override fun onProgress(totalPosition: Long, clipIndex: Int) {
        this.totalPosition = totalPosition
        if (player.isPlaying) {
            lastPlayedTime = System.currentTimeMillis()
        }
        if (clipIndex != MPlayerView.mCurrentVideoIndex && clipIndex < videoBeanList.size) {
            playerView.setCurrentVideoIndex(clipIndex)
            playerView.setDecoderValue(clipIndex)
            val bean = videoBeanList[clipIndex]
            playerView.applyRatio(bean.ratioName, bean.videoRatio, bean)
        }
        onMusicProgress(totalPosition)
    }

    // endregion

    // region bottom bar

    /** A tool of the bottom bar: its label, its icon, and what opens its panel. */
    class BarEntry(val label: Int, val icon: Int, val open: () -> Unit)

    /** The bar's tools in order; each panel adds its one entry here. */
    private fun barEntries(): List<BarEntry> = listOf(
            BarEntry(R.string.music_tool, R.drawable.ic_music) { openMusicPanel() },
    )

    private fun initBottomBar() {
        val bar = findViewById<LinearLayout>(R.id.ll_bottom_bar)
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        for (entry in barEntries()) {
            val item = TextView(this)
            item.setText(entry.label)
            item.setTextColor(Color.WHITE)
            item.gravity = Gravity.CENTER
            item.setPadding(padding, padding, padding, padding)
            item.setCompoundDrawablesWithIntrinsicBounds(0, entry.icon, 0, 0)
            item.setOnClickListener { entry.open() }
            bar.addView(item)
        }
    }

    /** Shows a tool panel in place of the clip strip and the bar; a panel once added is shown again. */
    fun showPanel(panel: Fragment) {
        val fragments = supportFragmentManager
        if (!panel.isAdded) {
            fragments.beginTransaction().add(R.id.panel_container, panel).hide(panel).commitNow()
        }
        fragments.beginTransaction().show(panel).commitNow()
        openPanel = panel
        findViewById<View>(R.id.edit_layout).visibility = View.GONE
        findViewById<View>(R.id.panel_container).visibility = View.VISIBLE
    }

    /** Hides the open panel (its confirm and cancel call this) and brings back the strip and the bar. */
    fun closePanel() {
        openPanel?.let { supportFragmentManager.beginTransaction().hide(it).commitNow() }
        openPanel = null
        findViewById<View>(R.id.panel_container).visibility = View.GONE
        findViewById<View>(R.id.edit_layout).visibility = View.VISIBLE
    }

    // endregion

    // region clip panel
    // endregion

    // region looks panels: filter, adjustment, effects
    // endregion

    // region ratio and background panels
    // endregion

    // region sticker panels
    // endregion

    // region text and bubble panels
    // endregion

    // region music panels

    private var musicPanel: AudioManagerFragment? = null

    /** The track the trim panel works on. */
    private var editedAudio: AudioInfo? = null

    /** Shows the music panel; opened again, it takes the clips' thumbnails afresh. */
    private fun openMusicPanel() {
        val panel = musicPanel ?: AudioManagerFragment().also { musicPanel = it }
        panel.setVideoBeanList(videoBeanList)
        panel.setAudioInfoList(audioInfos)
        if (panel.isAdded) panel.setResumeAfterHide(true)
        showPanel(panel)
        panel.view!!.findViewById<View>(R.id.tv_music_confirm).setOnClickListener { closeMusicPanel() }
    }

    /** The music panel's Done: its tracks as they stand go to the export. */
    private fun closeMusicPanel() {
        trimmedAudioInfos.clear()
        trimmedAudioInfos.addAll(audioInfos)
        closePanel()
    }

    /** The music panel's edit: the trim panel opens on the track. */
    override fun onAudioEditRequested(audioInfo: AudioInfo?) {
        val trim = (musicPanel ?: return).trimFragment
        editedAudio = audioInfo ?: return
        trim.setAudioInfo(audioInfo)
        trim.setSelectionChangeListener(object : AudioTrimFragment.OnSelectionChangeListener {
            override fun onRangeConfirmed(startMillSec: Long, endMillSec: Long) = confirmAudioTrim(startMillSec, endMillSec)
        })
        closePanel()
        showPanel(trim)
    }

    /** The trim panel's confirm: the track plays startMs..endMs of its file; the music panel is back. */
    fun confirmAudioTrim(startMs: Long, endMs: Long) {
        val panel = musicPanel ?: return
        editedAudio?.setTrimRange(startMs.toInt(), endMs.toInt(), VideoBean.totalDuration)
        closePanel()
        showPanel(panel)
        panel.refreshPlaybackProgress()
    }

    /** The tracks follow the video: they play while it plays; stopped or moved, it stops and moves them. */
    private fun onMusicProgress(position: Long) {
        val panel = musicPanel ?: return
        if (panel.view == null) return
        if (player.isPlaying) {
            panel.updateProgress(position.toInt(), false, false)
        } else {
            panel.pauseAudioPlayers()
            panel.updateProgress(position.toInt(), true, false)
        }
    }
    // endregion

    // region transitions panel

    override fun onAddTransitionClick(position: Int) {
        // opens the transitions panel for the cut after this clip
    }

    // endregion

    // region export

    /** Starts VideoProgressActivity with the edit (the export issue fills this in). */
    fun startExport() {
    }

    // endregion
}
