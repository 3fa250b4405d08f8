/*
 * Manages the audio tracks laid over an edited video's timeline. It draws a horizontal thumbnail
 * strip scaled from VideoBean.totalDuration, lets the user add tracks through a picker, select,
 * drag, edit and delete them, and keeps each track's player in step with the host activity's
 * player. A picked file flows through onActivityResult into addAudioFromIntent, which builds an
 * AudioInfo, prepares its player, stores it in the shared companion audioInfoList and adds a
 * bubble. The host then drives updateProgress, which starts, pauses or seeks every track. The host
 * must be a VideoEditActivity implementing AudioEditListener, and setVideoBeanList must run before
 * the first refreshAudioAdapter.
 */
package com.video.editor.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.base.common.utils.PackageCheckUtils
import com.bean.VideoBean
import com.blankj.utilcode.util.AppUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.video.editor.VideoEditActivity
import com.video.editor.adapter.AudioProgressRvAdapter
import com.video.editor.adapter.BubbleHandleAdapter
import com.video.editor.audio.AudioInfo
import com.video.editor.audio.ExoAudioPlayer
import com.video.editor.auidopicker.AudioPickerActivity
import com.video.editor.bean.VideoEditInfo
import com.video.editor.coom.R
import com.video.editor.util.DisplayUtil
import com.video.editor.util.ExtractFrameWorkThreadForAudio
import com.camera.function.main.util.MobClickUtil
import com.video.editor.view.AudioHandleView
import com.video.editor.view.AudioManagerProgressView
import com.video.editor.view.CustomPlayerControlView
import com.video.editor.view.VideoThumbSpacingItemDecoration

import java.io.File
import java.util.Vector

/**
 * Acts as click listener for the volume icon and the add, delete and edit buttons, as listener for
 * the volume seek bar, and as callback target for bubble and scroll events from the progress view.
 */
class AudioManagerFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        AudioManagerProgressView.IProgressRecyclerViewListener {
    private lateinit var mContext: Context
    private lateinit var videoVolumeSeekBar: SeekBar
    /**
     * Read by getThumbnailPositions, so it must be set through setVideoBeanList before the
     * fragment is first shown, or the lateinit access throws.
     */
    private lateinit var videoBeanList: Vector<VideoBean>
    private lateinit var audioProgressView: AudioManagerProgressView
    private lateinit var audioProgressRvAdapter: AudioProgressRvAdapter
    private lateinit var bubbleHandleAdapter: BubbleHandleAdapter
    private lateinit var audioEditListener: AudioEditListener
    lateinit var thumbSpacingDecoration: VideoThumbSpacingItemDecoration
    private lateinit var frameExtractThread: ExtractFrameWorkThreadForAudio
    private var audioCount: Int = 0
    private var screenWidth: Int = 0
    lateinit var trimFragment: AudioTrimFragment
    private var mainView: View? = null
    /**
     * Consulted once per reveal in onHiddenChanged after the first one. When true, it is cleared
     * there and the adapter is rebuilt again.
     */
    private var resumeAfterHide = false
    private val placeholderList = ArrayList<Any>()
    private var thumbnailBitmaps: List<Bitmap> = ArrayList()
    private lateinit var mCurrentAudioInfo: AudioInfo
    /**
     * Each thumbnail covers this many milliseconds. At the strip's scale of 20 dp per second, a
     * full thumbnail is 3 × dipToPx(20f) wide.
     */
    private val thumbDurationMs: Long = 3000L
    /**
     * Handler() binds to the looper of the thread that builds the fragment. It appends each what
     * == 0 message's VideoEditInfo to the strip adapter, and it also runs the delayed steps of
     * onHiddenChanged.
     */
    private val uiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                val info = msg.obj as VideoEditInfo
                Log.d(TAG, "info.gettime = ${info.time}")
                audioProgressRvAdapter.addInfo(info)
            }
        }
    }
    private var currentPosition: Int = 0
    private val TAG = this.javaClass.name
    /**
     * The cast throws ClassCastException when the host does not implement AudioEditListener.
     * setAudioEditListener can replace the listener later.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
        audioEditListener = context as AudioEditListener
    }


    /**
     * The inflated view is cached in mainView, so a recreated view reuses the same hierarchy. It
     * is inflated with no parent, so no parent layout params are applied.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mainView == null)
            mainView = inflater.inflate(R.layout.fragment_audiomanager, null)
        return mainView
    }

    /**
     * initViews needs mainView from onCreateView, and bindListeners uses view!!, which is only set
     * after onCreateView returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        bindListeners()

        audioProgressView.setProgressRecyclerViewListener(this)
    }

    fun setVideoBeanList(videoBeanList: Vector<VideoBean>) {
        this.videoBeanList = videoBeanList
    }


    /**
     * Sets up the strip at 20 dp per second of the total duration and pads it with half a screen
     * on each side.
     */
    fun initViews() {
        val metrics = mContext.resources.displayMetrics
        screenWidth = metrics.widthPixels

        trimFragment = AudioTrimFragment()
        videoVolumeSeekBar = mainView!!.findViewById(com.video.editor.R.id.video_volume_seekbar)
        // For example, with dipToPx(20f) = 40 px and a 10000 ms total, the range width is 40 × 10
        // = 400 px.
        val rvWidth = (DisplayUtil.dipToPx(20f) * (VideoBean.totalDuration / 1000f)).toInt()
        audioProgressView = mainView!!.findViewById(com.video.editor.R.id.rv_audio_container)
        audioProgressView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        audioProgressRvAdapter = AudioProgressRvAdapter(mContext, 0)
        bubbleHandleAdapter = BubbleHandleAdapter(mContext, 0)
        audioProgressView.adapter = audioProgressRvAdapter
        audioProgressView.setScrollPanelLeft(DisplayUtil.dipToPx(40f))
        audioProgressView.setScrollPanelRight(DisplayUtil.dipToPx(120f))
        audioProgressView.initViews()
        audioProgressView.setRangeWidth(rvWidth)
        audioProgressView.setDuration(VideoBean.totalDuration)
        val imgTotal = getTotalThumbnailCount()
        // The decoration's item count comes from the same count as the adapter's, so spacing and
        // items stay aligned. refreshAudioAdapter updates both.
        thumbSpacingDecoration = VideoThumbSpacingItemDecoration(screenWidth / 2, imgTotal)
        thumbSpacingDecoration.setLeftSpace(screenWidth / 2)
        thumbSpacingDecoration.setRightSpace(screenWidth / 2)
        audioProgressView.addItemDecoration(thumbSpacingDecoration)

    }

    /**
     * Replaces the shared companion list with the caller's list object, so later adds and removes
     * change the caller's list as well.
     */
    fun setAudioInfoList(audioInfos: ArrayList<AudioInfo>) {
        audioInfoList = audioInfos
    }

    /**
     * Counts thumbnails as the ceiling of duration / 3000 per clip from
     * VideoEditActivity.getThumbnailPaths(). For example, a 7000 ms clip gives 2 from the division
     * plus 1 for the remainder, so 3, while 6000 ms gives exactly 2 and a zero-length clip gives
     * 0. The rvWidth values here are only logged.
     */
    fun getTotalThumbnailCount(): Int {
        var total = 0
        val itemDuration = thumbDurationMs * 1.0f
        val rvWidth = (DisplayUtil.dipToPx(20f) * (VideoBean.totalDuration / 1000f)).toInt()
        val rvWidthFloat = DisplayUtil.dipToPx(20f) * (VideoBean.totalDuration / 1000f)
        Log.d(TAG, "getTotalThumbnailCount rangeWidthFloat = ${rvWidthFloat}")
        Log.d(TAG, "getTotalThumbnailCount rangeWidth = ${rvWidth}")
        Log.d(TAG, "getTotalThumbnailCount totalDuration = ${VideoBean.totalDuration}")

        for (bean in VideoEditActivity.getThumbnailPaths()) {
            var thumbnailsCount = (bean.getDuration() * 1.0f / itemDuration).toInt()
            Log.d(TAG, "getTotalThumbnailCount thumbnailsCount = ${thumbnailsCount}")
            Log.d(TAG, "getTotalThumbnailCount thumbnailsCount2 = ${rvWidth / DisplayUtil.dipToPx(60f)}")
            if (bean.getDuration() % thumbDurationMs != 0L) {
                thumbnailsCount++
            }
            total += thumbnailsCount
        }

        return total
    }

    /**
     * Returns one pixel width per thumbnail, in the same order and with the same ceiling count as
     * getTotalThumbnailCount, but it walks videoBeanList. A full slot is 3 s wide, and the last
     * slot gets the leftover time. With dipToPx(20f) = 40 px, a 7000 ms clip yields 120, 120 and
     * (7000 − 6000) / 1000 × 40 = 40.
     */
    fun getThumbnailPositions(): List<Int> {
        val positions = ArrayList<Int>()
        for (bean in videoBeanList) {
            var thumbnailsCount = (bean.getDuration() * 1.0f / (thumbDurationMs * 1.0f)).toInt()
            if (bean.getDuration() % thumbDurationMs != 0L) {
                thumbnailsCount++
            }
            val duration = bean.getDuration()
            bean.getStartTime()
            Log.d(TAG, "getVideoThumbnailsInfoForEdit: thumbnailsCount = $thumbnailsCount")
            for (i in 0 until thumbnailsCount) {
                // A clip shorter than one slot has a count of 1, so its single width is its own
                // length. For example, 2000 ms gives 80 px at 40 px per 20 dp.
                if (duration < thumbDurationMs) {
                    positions.add((duration / 1000f * DisplayUtil.dipToPx(20f)).toInt())

                } else {
                    if (i == thumbnailsCount - 1) {
                        positions.add(((duration - 3000f * i) / 1000f * DisplayUtil.dipToPx(20f)).toInt())

                    } else {
                        positions.add(3 * DisplayUtil.dipToPx(20f))
                    }
                }
            }
        }
        return positions
    }

    /**
     * view!! requires the view created in onCreateView. The seek bar listener is added last, after
     * initViews has looked it up.
     */
    fun bindListeners() {
        view!!.apply {
            findViewById<ImageView>(com.video.editor.R.id.video_volume_icon).setOnClickListener(this@AudioManagerFragment)
            findViewById<LinearLayout>(com.video.editor.R.id.music_add_layout1).setOnClickListener(this@AudioManagerFragment)
            findViewById<LinearLayout>(com.video.editor.R.id.music_delete_layout).setOnClickListener(this@AudioManagerFragment)
            findViewById<LinearLayout>(com.video.editor.R.id.music_edit_layout).setOnClickListener(this@AudioManagerFragment)
        }
        videoVolumeSeekBar.setOnSeekBarChangeListener(this)
    }

    fun setResumeAfterHide(resume: Boolean) {
        resumeAfterHide = resume
    }

    fun isResumeAfterHide(): Boolean {
        return resumeAfterHide
    }

    /**
     * True only until the first reveal's delayed step runs. That first reveal rebuilds the adapter
     * with the border shown, and later reveals pass false.
     */
    private var shouldPlay: Boolean = true

    /**
     * On each show, after 20 ms it resets the strip to the start, copies the main player's volume
     * to the seek bar and refreshes the icons. After a further 200 ms on the first show, or 50 ms
     * otherwise, it nudges the main player by 20 ms: forward unless within 40 ms of the end, else
     * back. It then drops out-of-range bubbles, rebuilding the adapter only on the first show or
     * when resumeAfterHide is set.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onhiddenChanged hidden = $hidden")
        if (!hidden) {
            uiHandler.postDelayed({

                audioProgressView.scrollToPositionPx(0, false, false)
                // The player's volume ranges from 0 to 1, so 0.5 shows as 50. The cast throws if
                // the control view's player is not a SimpleExoPlayer.
                videoVolumeSeekBar.progress = (
                        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view)
                                .player as SimpleExoPlayer).volume.times(100).toInt()
                audioProgressView.setHeadPosition(0)

                if (shouldPlay) {
                    uiHandler.postDelayed(Runnable {
                        // For example, with a total of 10000 and a position of 9980, the
                        // difference of 20 is not above 40, so the seek goes back to 9960.
                        if ((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalDuration
                                - (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition > 40) {
                            Log.d(TAG, "onhiddenChanged 123")
                            (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(
                                    (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition + 20)
                        } else {
                            (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(
                                    (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition - 20)
                        }

                        refreshAudioAdapter(shouldPlay)
                        audioProgressView.removeOutOfRangeBubbles()
                        shouldPlay = false
                    }, 200)

                } else {
                    if (isResumeAfterHide()) {
                        setResumeAfterHide(false)
                        uiHandler.postDelayed(Runnable {
                            if ((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalDuration
                                    - (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition > 40) {
                                (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(
                                        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition + 20)
                            } else {
                                (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(
                                        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition - 20)
                            }
                            refreshAudioAdapter(shouldPlay)
                            audioProgressView.removeOutOfRangeBubbles()
                        }, 50)
                    } else {
                        uiHandler.postDelayed(Runnable {
                            if ((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalDuration
                                    - (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition > 40) {
                                Log.d(TAG, "onhiddenChanged 123")
                                (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(
                                        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition + 20)
                            } else {
                                (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(
                                        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition - 20)
                            }

                            audioProgressView.removeOutOfRangeBubbles()
                        }, 50)
                    }
                }

                updateIconStates()
            }, 20)
        }

    }

    /**
     * Prunes out-of-range bubbles, resets the current bubble and pushes the host's position
     * through updateProgress as a non-seek, so tracks start or pause by range. It then returns the
     * current track's player to the position saved when editing was requested. It throws if no
     * track was ever made current.
     */
    fun refreshPlaybackProgress() {
        audioProgressView.removeOutOfRangeBubbles()
        audioProgressView.resetCurrentBubble()
        updateProgress(((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition).toInt(), false, false)
        mCurrentAudioInfo.getPlayer().seekTo(mCurrentAudioInfo.getLastPosition())
    }

    /**
     * The parameter only controls the adapter border. It drops the old thumbnail infos, recomputes
     * item widths and counts for both adapter and decoration, and starts a new extraction thread
     * whose results reach uiHandler. It then resets the range width and duration in case the total
     * changed since initViews.
     */
    private fun refreshAudioAdapter(shouldPlay: Boolean) {
        audioProgressRvAdapter.setShowBorder(shouldPlay)
        audioProgressRvAdapter.clearInfos()
        audioProgressRvAdapter.setItemWidths(getThumbnailPositions())
        audioProgressRvAdapter.setItemCount(getTotalThumbnailCount())
        thumbSpacingDecoration.setItemCount(getTotalThumbnailCount())

        val sb = StringBuilder()
        val sdRoot = Environment.getExternalStorageDirectory()
        val dir = "DCIM"
        // The temporary thumbnail directory is built under the external storage root's DCIM
        // folder.
        sb.append(sdRoot.absolutePath).append(File.separator).append(dir).append(File.separator).append("CoolVideoEditor").append(File.separator).append("tempPics")
        val tempPicsPath = sb.toString()
        val paths = VideoEditActivity.getThumbnailPaths()
        frameExtractThread = ExtractFrameWorkThreadForAudio(mContext, 50, 50, uiHandler, paths, tempPicsPath, 0L)
        try {
            frameExtractThread.start()
        } catch (e: Exception) {
            Toast.makeText(mContext, "Url is invalid", Toast.LENGTH_LONG)
        }
        val rvWidth = (DisplayUtil.dipToPx(20f) * (VideoBean.totalDuration / 1000f)).toInt()
        audioProgressView.setRangeWidth(rvWidth)
        audioProgressView.setDuration(VideoBean.totalDuration)
    }

    /**
     * The edit button notifies the listener first and then records the track player's current
     * position, which refreshPlaybackProgress later seeks back to. The volume icon toggles between
     * 0 and 100. Setting progress in code reaches onProgressChanged with fromUser false, so the
     * activity volume is set here explicitly.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.music_add_layout1 -> openAudioPicker()
            R.id.music_delete_layout -> deleteCurrentAudio()
            R.id.music_edit_layout -> {
                if (this::mCurrentAudioInfo.isInitialized && !mCurrentAudioInfo.isDeleted()) {
                    audioEditListener.onAudioEditRequested(mCurrentAudioInfo)
                    mCurrentAudioInfo.setLastPosition(mCurrentAudioInfo.getPlayer()?.getCurrentPosition()!!)
                }
            }
            R.id.video_volume_icon -> if (videoVolumeSeekBar.progress != 0) {
                videoVolumeSeekBar.progress = 0
                (context as VideoEditActivity).setVoiceVolume(0)
            } else {
                videoVolumeSeekBar.progress = 100
                (context as VideoEditActivity).setVoiceVolume(100)
            }
        }
    }


    /**
     * The first block sets delete and edit by whether any track exists. The when then always
     * overrides edit, so edit is enabled only while a current track exists and is not deleted, and
     * delete follows the list size alone.
     */
    private fun updateIconStates() {
        if (audioInfoList.size > 0) {
            view!!.findViewById<ImageView>(com.video.editor.R.id.music_delete_icon).setImageResource(R.drawable.ic_music_delete)
            view!!.findViewById<TextView>(com.video.editor.R.id.music_delete_text).setTextColor(Color.parseColor("#ffffff"))
            view!!.findViewById<ImageView>(com.video.editor.R.id.music_edit_icon).setImageResource(R.drawable.ic_music_edit)
            view!!.findViewById<TextView>(com.video.editor.R.id.music_edit_text).setTextColor(Color.parseColor("#ffffff"))
        } else {
            view!!.findViewById<ImageView>(com.video.editor.R.id.music_delete_icon).setImageResource(R.drawable.ic_music_delete_off)
            view!!.findViewById<TextView>(com.video.editor.R.id.music_delete_text).setTextColor(Color.parseColor("#666666"))
            view!!.findViewById<ImageView>(com.video.editor.R.id.music_edit_icon).setImageResource(R.drawable.ic_music_edit_off)
            view!!.findViewById<TextView>(com.video.editor.R.id.music_edit_text).setTextColor(Color.parseColor("#666666"))
        }
        when {
            this::mCurrentAudioInfo.isInitialized -> if (mCurrentAudioInfo.isDeleted()) {
                view!!.findViewById<ImageView>(com.video.editor.R.id.music_edit_icon).setImageResource(R.drawable.ic_music_edit_off)
                view!!.findViewById<TextView>(com.video.editor.R.id.music_edit_text).setTextColor(Color.parseColor("#666666"))
            } else {
                view!!.findViewById<ImageView>(com.video.editor.R.id.music_edit_icon).setImageResource(R.drawable.ic_music_edit)
                view!!.findViewById<TextView>(com.video.editor.R.id.music_edit_text).setTextColor(Color.parseColor("#ffffff"))
            }
            else -> {
                view!!.findViewById<ImageView>(com.video.editor.R.id.music_edit_icon).setImageResource(R.drawable.ic_music_edit_off)
                view!!.findViewById<TextView>(com.video.editor.R.id.music_edit_text).setTextColor(Color.parseColor("#666666"))
            }
        }
    }


    /**
     * Pauses the main player before anything else. The picker opens only when PackageCheckUtils
     * accepts this app's package name and fewer than 8 tracks were added, and its result returns
     * under request code 2001.
     */
    fun openAudioPicker() {
        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).player.playWhenReady = false
        if (PackageCheckUtils.checkPackage(AppUtils.getAppPackageName())) {
            // audioCount rises only on a successful add in onActivityResult. removeAudio does not lower it.
            if (audioCount < 8) {
                MobClickUtil.onEvent(mContext, "edit_click_music")
                val intent = Intent(mContext, AudioPickerActivity::class.java)
                try {
                    startActivityForResult(intent, 2001)
                } catch (e: Exception) {
                    Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(mContext, "add 8 sounds at most", Toast.LENGTH_SHORT).show()
            }
        }


    }

    /**
     * Does nothing until a track has been made current by an add or a bubble selection.
     */
    fun deleteCurrentAudio() {
        if (this::mCurrentAudioInfo.isInitialized)
            removeAudio(mCurrentAudioInfo)
    }


    /**
     * The host calls this with a timeline position in milliseconds. isSeek chooses between jumping
     * each track to its matching offset and starting or pausing tracks by their ranges.
     */
    fun updateProgress(position: Int, isSeek: Boolean, isFromUser: Boolean) {
        currentPosition = position
        // The progress view is only moved while the user is not scrolling it
        if (audioProgressView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING
                && audioProgressView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
            Log.d(TAG, "updateProgress position2 = $position")
            audioProgressView.updateProgress(position, isSeek, isFromUser)
            if (!isSeek)
                checkAudioPlayback(position)
            else
                seekAudioPlayers(position)
        } else {
            Log.d(TAG, "updateProgress position1 = $position")
            seekAudioPlayers(position)
        }

    }


    /**
     * For each track: at or after its start, it starts the track if the track is idle, the main
     * player wants to play and has not ended. Before its start, it pauses the track. At or after
     * its end, it pauses again, which overrides a start made in the same pass. For example, with
     * start 2000 and end 5000, position 1000 pauses, 3000 starts, and 5000 starts then pauses.
     */
    fun checkAudioPlayback(position: Int) {
        audioInfoList.forEach {
            Log.d(TAG, "checkShouldAudioPlay pts = $position")
            Log.d(TAG, "checkShouldAudioPlay it.startTime = ${it.getStartTime()}")
            Log.d(TAG, "checkShouldAudioPlay it.endTime = ${it.getEndTime()}")
            if (position >= it.getStartTime()) {
                if (!it.getPlayer().isPlaying() && (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).player.playWhenReady && (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).player.playbackState != Player.STATE_ENDED)
                    it.getPlayer().start()
            } else {
                if (it.getPlayer().isPlaying())
                    it.getPlayer().pause()
            }
            if (position >= it.getEndTime()) {
                it.getPlayer().pause()
            }
        }

    }

    /**
     * Maps a timeline position to an offset inside each track. Inside the inclusive range [start,
     * end], the offset is position − start, so start 2000 and position 3500 give 1500. Before the
     * range it seeks to 0, and after it to the clip duration. Boundary positions take the first
     * branch.
     */
    fun seekAudioPlayers(position: Int) {
        audioInfoList.forEach {
            if (position in it.getStartTime()..it.getEndTime()) {
                val seekPosition = (position - it.getStartTime()).toLong()
                it.getPlayer().seekTo(seekPosition)
            } else if (position <= it.getStartTime()) {
                it.getPlayer().seekTo(0)
            } else if (position >= it.getEndTime()) {
                it.getPlayer().seekTo(it.getClipDuration().toLong())
            }

        }
    }

    /**
     * Only pauses the tracks. Their positions are left for seekAudioPlayers to set.
     */
    fun pauseAudioPlayers() {
        audioInfoList.forEach {
            it.getPlayer().pause()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags change the activity's volume here (the icon's tap sets it itself). The
        // icon follows every change, including ones set in code.
        if (fromUser) {
            (context as VideoEditActivity).setVoiceVolume(progress)
        }
        if (progress == 0) {
            view!!.findViewById<ImageView>(com.video.editor.R.id.video_volume_icon).setImageResource(R.drawable.ic_volume_mute)
        } else {
            view!!.findViewById<ImageView>(com.video.editor.R.id.video_volume_icon).setImageResource(R.drawable.ic_volume)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Only RESULT_OK with non-null data is handled. audioCount rises after addAudioFromIntent
     * returns, so an add that throws is not counted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                2001 -> {
                    try {
                        if (requestCode == 2001) {
                            addAudioFromIntent(data)
                            audioCount++
                        }
                    } catch (e: RuntimeException) {
                        // A file that cannot be read (no data source, no duration) is not added.
                        Toast.makeText(mContext, "Url is invalid", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * The extra list holds the path at index 0 and the title at index 1. A missing list, a short
     * list or an unreadable duration throws a RuntimeException, which onActivityResult catches.
     * The retriever is released in finally even when setDataSource throws.
     */
    fun addAudioFromIntent(data: Intent) {
        val audioInfo = AudioInfo()
        val dataList = data.getStringArrayListExtra("audio_data_list")
        val audioPath = dataList[0]
        val audioTitle = dataList[1]
        val retriever = MediaMetadataRetriever()
        val duration = try {
            retriever.setDataSource(audioPath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            retriever.release()
        }
        val durationInt = duration.toInt()
        audioInfo.setPath(audioPath)
        audioInfo.setTitle(audioTitle)
        // The track starts at the main player's current timeline position. fullEndTime keeps start
        // + full length, while endTime is clipped to the timeline end. For example, with a total
        // of 10000, a position of 8000 and a 5000 ms file, fullEndTime is 13000 and endTime is
        // 10000.
        audioInfo.setStartTime((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition.toInt())
        audioInfo.setFullEndTime((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition.toInt() + durationInt)
        audioInfo.setDuration(durationInt.toLong())
        if (audioInfo.getStartTime() + durationInt > VideoBean.totalDuration)
            audioInfo.setEndTime((context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalDuration)
        else
            audioInfo.setEndTime(audioInfo.getStartTime() + durationInt)

        // The clip initially covers the whole file, from 0 to its full duration.
        audioInfo.setClipDuration(durationInt.toLong())
        audioInfo.setStartTimeInURL(0)
        audioInfo.setEndTimeInURL((audioInfo.getStartTimeInURL() + audioInfo.getClipDuration()).toInt())
        audioInfo.setPlayer(ExoAudioPlayer(mContext))
        audioInfo.getPlayer()!!.prepare(mContext, audioPath)
        // The track is put into the shared list before its bubble is added, because addBubble
        // receives the whole list.
        audioInfoList.add(audioInfo)
        audioProgressView.addBubble(audioInfoList, audioInfo)

        // The new track becomes current, which enables the edit button in updateIconStates.
        selectAudioInfo(audioInfo)

        updateIconStates()
    }


    fun setAudioEditListener(listener: AudioEditListener) {
        this.audioEditListener = listener
    }

    /**
     * Clears every track's selected flag and then sets it on the tapped bubble's track. A null
     * view only clears the flags.
     */
    override fun onBubbleSelected(view: AudioHandleView?) {
        audioInfoList.forEach {
            it.setSelected(false)
        }
        view?.audioInfo?.setSelected(true)
        if (view != null)
            mCurrentAudioInfo = view.audioInfo
        updateIconStates()
    }

    /**
     * The received values are stored as the track's start and end times. endTime is capped at
     * scrollX, while fullEndTime keeps the uncapped end. For example, an end of 12000 with scrollX
     * 10000 stores 10000 and 12000. All players are then re-seeked to the host position so the
     * moved track lines up.
     */
    override fun onBubbleDragged(view: AudioHandleView?, startTimePx: Int, endTimePx: Int, scrollX: Long) {
        view?.audioInfo?.setStartTime(startTimePx)
        if (endTimePx >= scrollX) {
            view?.audioInfo?.setEndTime(scrollX.toInt())
        } else {
            view?.audioInfo?.setEndTime(endTimePx)
        }
        view?.audioInfo?.setFullEndTime(endTimePx)
        val currentTime = (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).totalCurrentPosition.toInt()
        seekAudioPlayers(currentTime)
    }

    /**
     * Records the player's position before requesting the edit, the reverse of the edit button's
     * order. A null view throws at the !!.
     */
    override fun onBubbleDoubleTap(view: AudioHandleView?) {
        view?.audioInfo?.setLastPosition(view?.audioInfo?.getPlayer()?.getCurrentPosition()!!)
        audioEditListener.onAudioEditRequested(view?.audioInfo)
    }

    /**
     * A bubble dragged out of range removes its track entirely. A null view throws.
     */
    override fun onBubbleOutOfRange(view: AudioHandleView?) {
        removeAudio(view?.audioInfo!!)
    }

    /**
     * A user scroll of the strip pauses the main player and moves it to the time under the cursor.
     */
    override fun onScrollPositionChanged(position: Int, offset: Int, timeMs: Long) {
        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).player.setPlayWhenReady(false)
        (context as VideoEditActivity).findViewById<CustomPlayerControlView>(com.video.editor.R.id.player_control_view).seekToTotalPosition(timeMs)
    }

    /**
     * Makes the track current and hands it to the progress view. The selected flags are left
     * unchanged here.
     */
    fun selectAudioInfo(currentEditAudioInfo: AudioInfo) {
        mCurrentAudioInfo = currentEditAudioInfo
        audioProgressView.setCertainAudioBubbleHandleInControl(currentEditAudioInfo)
    }


    /**
     * Removes the bubble, releases the player, recycles the track bitmap, drops the track from the
     * shared list and flags it deleted. mCurrentAudioInfo may still point at the track, and the
     * deleted flag keeps edit disabled.
     */
    fun removeAudio(audioInfo: AudioInfo) {
        audioProgressView.removeBubble(audioInfo)
        audioInfo.getPlayer()!!.release()
        audioInfo.getBitmap()?.recycle()// Be careful! Recycling a bitmap that is still in use can result in the display of a blank rectangle.
        audioInfoList.remove(audioInfo)
        audioInfo.setDeleted(true)
        updateIconStates()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Thumbnail bitmaps held by the strip adapter are recycled along with the fragment.
        audioProgressRvAdapter.recycleBitmaps()
        // Releases the tracks' players and clears the shared list so entries do not outlive this fragment.
        audioInfoList.forEach { it.getPlayer()?.release() }
        audioInfoList.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type. It receives the track
     * whose edit was requested from the edit button or a double-tap.
     */
    interface AudioEditListener {
        fun onAudioEditRequested(audioInfo: AudioInfo?)
    }

    companion object {
        /**
         * Held in the companion object, so every instance of this fragment shares one track list.
         * It is cleared only in onDestroy or replaced through setAudioInfoList.
         */
        private var audioInfoList = ArrayList<AudioInfo>()
    }
}
