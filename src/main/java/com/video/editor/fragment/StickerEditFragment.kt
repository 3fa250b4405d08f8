/*
 * Runs a sticker and text editing panel whose timeline is a horizontal ProgressRecyclerView of
 * video thumbnails, with a bubble handle for each overlay view. Thumbnails come from an
 * ExtractFrameWorkThread, which posts VideoEditInfo messages with what 0 to uiHandler, and
 * uiHandler forwards them to ProgressRvAdapter. Scrolling the timeline seeks the player through
 * controlView, and moving a handle or the panel writes startTime and endTime onto the
 * BaseImageView bound to that bubble. The host context must implement StickerEditListener, and
 * setControlView, setVideoBeanList and setViewList must run before showing, refreshing or
 * selecting reads those lateinit fields.
 */
package com.video.editor.fragment

import android.content.Context
import android.graphics.Bitmap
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
import android.widget.RelativeLayout
import android.widget.Toast

import com.base.common.utils.PackageCheckUtils
import com.bean.VideoBean
import com.blankj.utilcode.util.AppUtils
import com.video.editor.VideoEditActivity
import com.video.editor.adapter.ProgressRvAdapter
import com.video.editor.bean.VideoEditInfo
import com.video.editor.coom.R
import com.video.editor.util.DisplayUtil
import com.video.editor.util.ExtractFrameWorkThread
import com.video.editor.view.BaseImageView
import com.video.editor.view.BubbleHandleView
import com.video.editor.view.CustomPlayerControlView
import com.video.editor.view.ProgressRecyclerView
import com.video.editor.view.ProgressRecyclerView.IProgressRecyclerViewListener
import com.video.editor.view.VideoThumbSpacingItemDecoration

import java.io.File
import java.util.ArrayList
import java.util.Vector

class StickerEditFragment : Fragment(), View.OnClickListener, IProgressRecyclerViewListener {
    /**
     * Each thumbnail stands for 3000 ms; at 20 dp per second a full thumbnail is 60 dp wide,
     * matching the dipToPx(20f) * 3 width in computeThumbWidths.
     */
    private val frameIntervalMs = 3000L
    private var screenWidth = 0
    private lateinit var thumbSpacingDecoration: VideoThumbSpacingItemDecoration
    private val bitmaps: MutableList<Bitmap> = ArrayList()
    private var progressPosition = 0
    private var mainView: View? = null
    private var autoPlay = true
    /**
     * When autoPlay has already been used, a true value makes the next show of the panel refresh
     * the thumbnails after 50 ms, then resets to false.
     */
    private var pendingSeek = false
    private lateinit var controlView: CustomPlayerControlView
    private lateinit var listener: StickerEditListener
    fun setPendingSeek(pendingSeek: Boolean) {
        this.pendingSeek = pendingSeek
    }

    fun isPendingSeek(): Boolean {
        return pendingSeek
    }

    private lateinit var attachedContext: Context
    private lateinit var progressRecyclerView: ProgressRecyclerView
    private lateinit var progressRvAdapter: ProgressRvAdapter
    private val pendingItems = ArrayList<Any>()
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.attachedContext = context
        // The cast throws ClassCastException if the host does not implement StickerEditListener;
        // setListener can replace the listener later.
        listener = context as StickerEditListener
    }

    private lateinit var videoBeanList: Vector<VideoBean>
    fun setVideoBeanList(videoBeanList: Vector<VideoBean>) {
        this.videoBeanList = videoBeanList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated hierarchy is cached, so a second onCreateView returns the same view instead
        // of inflating again.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_sticker_edit, null)
        }
        return mainView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initProgressView must run first because it assigns the lateinit progressRecyclerView
        // that the listener call below reads.
        initProgressView()
        bindClickListeners()
        progressRecyclerView.setProgressRecyclerViewListener(this)
    }

    fun initProgressView() {
        val dm = attachedContext.resources.displayMetrics
        screenWidth = dm.widthPixels
        // The range is 20 dp per second of VideoBean.rangeDuration; for example 5000 ms gives 5 *
        // 20 dp, converted to pixels.
        val scrollPanelSize = (DisplayUtil.dipToPx(20f) * (VideoBean.rangeDuration / 1000f)).toInt()
        progressRecyclerView = mainView!!.findViewById(com.video.editor.R.id.rv_sticker_trim)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        progressRecyclerView.setLayoutManager(linearLayoutManager)
        progressRvAdapter = ProgressRvAdapter(attachedContext, 0)
        progressRecyclerView.setAdapter(progressRvAdapter)
        progressRecyclerView.setScrollPanelLeft(DisplayUtil.dipToPx(40f))
        progressRecyclerView.setScrollPanelRight(DisplayUtil.dipToPx(120f))
        progressRecyclerView.inflateHandleViews()
        progressRecyclerView.setRangeWidth(scrollPanelSize)
        progressRecyclerView.setDuration(VideoBean.rangeDuration)
        // Half a screen of padding on each side lets both the first and the last thumbnail scroll
        // to the middle of the screen.
        val initialSpacing = screenWidth / 2
        val thumbCount = countThumbs()
        thumbSpacingDecoration = VideoThumbSpacingItemDecoration(initialSpacing, thumbCount)
        thumbSpacingDecoration.setLeftSpace(screenWidth / 2)
        thumbSpacingDecoration.setRightSpace(screenWidth / 2)
        progressRecyclerView.addItemDecoration(thumbSpacingDecoration)
    }

    /**
     * Sums a ceiling of duration / 3000 over all videos: 7000 ms truncates to 2, the 1000 ms
     * remainder adds a third, while 6000 ms stays at 2. An empty list gives 0.
     */
    fun countThumbs(): Int {
        var result = 0
        for (videoBean in VideoEditActivity.getVideoBeans()) {
            var thumbCount = (videoBean.getDuration() * 1.0f / (frameIntervalMs * 1.0f)).toInt()
            if (videoBean.getDuration() % frameIntervalMs != 0L) {
                thumbCount++
            }
            result = result + thumbCount
        }
        return result
    }

    fun bindClickListeners() {
        // requireView throws if no view exists yet; it is called from onActivityCreated, after
        // onCreateView has returned mainView.
        val cancel = requireView().findViewById<ImageView>(com.video.editor.R.id.iv_sticker_edit_cancel)
        val confirm = requireView().findViewById<ImageView>(com.video.editor.R.id.iv_sticker_edit_confirm)
        val addSticker = requireView().findViewById<RelativeLayout>(com.video.editor.R.id.rl_addsticker)
        val addText = requireView().findViewById<RelativeLayout>(com.video.editor.R.id.rl_addtext)
        cancel.setOnClickListener(this)
        confirm.setOnClickListener(this)
        addSticker.setOnClickListener(this)
        addText.setOnClickListener(this)
    }

    fun setControlView(controlView: CustomPlayerControlView) {
        this.controlView = controlView
    }

    fun getControlView(): CustomPlayerControlView {
        return controlView
    }

    /**
     * Each show pauses playback, then after 50 ms rewinds the strip to 0. The first show waits
     * another 200 ms, nudges the player, refreshes thumbnails with borders and clears autoPlay so
     * this happens once. A pending seek refreshes after 50 ms and clears its flag. Otherwise the
     * player is only nudged and the bubbles clipped.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            controlView.player.playWhenReady = false
            uiHandler.postDelayed({
                progressRecyclerView.scrollToPositionPx(0, false, false)
                progressRecyclerView.setHeadPosition(0)
                if (autoPlay) {
                    uiHandler.postDelayed({
                        // The nudge moves 20 ms forward unless 40 ms or less remain: with total
                        // 10000 and position 9970 it seeks to 9950, and with position 5000 it
                        // seeks to 5020.
                        if (controlView.getTotalDuration() - controlView.getTotalCurrentPosition() > 40) controlView.seekToTotalPosition(controlView.getTotalCurrentPosition() + 20) else controlView.seekToTotalPosition(controlView.getTotalCurrentPosition() - 20)
                        refreshThumbnails(autoPlay)
                        progressRecyclerView.clipBubblesToEnd()
                        autoPlay = false
                    }, 200)
                } else if (isPendingSeek()) {
                    uiHandler.postDelayed({
                        Log.d(TAG, "onhiddenChanged controlView.totalCurrentPosition = " + controlView.getTotalCurrentPosition())
                        if (controlView.getTotalDuration() - controlView.getTotalCurrentPosition() > 40) controlView.seekToTotalPosition(controlView.getTotalCurrentPosition() + 20) else controlView.seekToTotalPosition(controlView.getTotalCurrentPosition() - 20)
                        refreshThumbnails(autoPlay)
                        progressRecyclerView.clipBubblesToEnd()
                        setPendingSeek(false)
                    }, 50)
                } else {
                    Log.d(TAG, "onhiddenChanged 3")
                    uiHandler.postDelayed({
                        if (controlView.getTotalDuration() - controlView.getTotalCurrentPosition() > 40) controlView.seekToTotalPosition(controlView.getTotalCurrentPosition() + 20) else controlView.seekToTotalPosition(controlView.getTotalCurrentPosition() - 20)
                        progressRecyclerView.clipBubblesToEnd()
                    }, 50)
                }
            }, 50)
        }
    }

    /**
     * Border visibility follows the autoPlay argument, so only the first-show refresh passes true.
     */
    private fun refreshThumbnails(autoPlay: Boolean) {
        progressRvAdapter.setShowBorder(autoPlay)
        // The last extraction thread is stopped and its queued frames dropped, then old infos are
        // cleared, so frames from the new extraction thread land in an empty list that matches
        // the new widths and count.
        if (this::extractFrameThread.isInitialized) {
            extractFrameThread.interrupt()
            extractFrameThread.join()
        }
        uiHandler.removeMessages(0)
        progressRvAdapter.clearInfos()
        // Widths and item count are set before the new thread starts, so the adapter has slot
        // sizes before any frame arrives.
        progressRvAdapter.setThumbWidths(computeThumbWidths())
        progressRvAdapter.setItemCount(countThumbs())
        thumbSpacingDecoration.setItemCount(countThumbs())
        // Extracted frames go to a fixed folder under the DCIM directory of external storage.
        val rootPath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "DCIM" + File.separator + "CoolVideoEditor" + File.separator + "tempPics"
        extractFrameThread = ExtractFrameWorkThread(
                attachedContext,
                50, 50, uiHandler, VideoEditActivity.getVideoBeans(), rootPath, 0)
        // If start throws, a toast is shown and the field keeps the unstarted thread; on the next
        // refresh, join on that thread returns at once.
        try {
            extractFrameThread.start()
        } catch (e: Exception) {
            Toast.makeText(attachedContext, "Url is invalid", Toast.LENGTH_LONG).show()
        }
        // Re-reads VideoBean.rangeDuration so the range width and duration follow its current
        // value before clampScrollPanel runs on the new size.
        val scrollPanelSize = (DisplayUtil.dipToPx(20f) * (VideoBean.rangeDuration / 1000f)).toInt()
        progressRecyclerView.setRangeWidth(scrollPanelSize)
        progressRecyclerView.setDuration(VideoBean.rangeDuration)
        progressRecyclerView.clampScrollPanel()
    }

    /**
     * Per video, a clip shorter than 3000 ms gets one thumbnail scaled to its length. Longer clips
     * get full 60 dp thumbnails, with the last sized by the remainder: 7000 ms gives 60, 60 and
     * (7000 − 6000) / 1000 * 20 = 20 dp, and 1500 ms gives one of 30 dp.
     */
    fun computeThumbWidths(): List<Int> {
        val widths: MutableList<Int> = ArrayList()
        for (videoBean in videoBeanList) {
            var thumbCount = (videoBean.getDuration() * 1.0f / (frameIntervalMs * 1.0f)).toInt()
            if (videoBean.getDuration() % frameIntervalMs != 0L) {
                thumbCount++
            }
            val videoDuration = videoBean.getDuration()
            videoBean.getStartTime()
            for (i in 0 until thumbCount) {
                if (videoDuration < frameIntervalMs) {
                    val spacing = videoDuration / 1000f
                    widths.add((spacing * DisplayUtil.dipToPx(20f)).toInt())
                } else if (i == thumbCount - 1) {
                    // With an exact multiple such as 6000 ms, i is 1 and the remainder is 3000, so
                    // the last thumbnail is also a full 60 dp.
                    val spacing = (videoDuration - i * frameIntervalMs.toFloat()) / 1000f
                    widths.add((spacing * DisplayUtil.dipToPx(20f)).toInt())
                } else {
                    widths.add(DisplayUtil.dipToPx(20f) * 3)
                }
            }
        }
        return widths
    }

    override fun onClick(v: View?) {
        // A null view or an unknown id does nothing; cancel closes the panel only when the context
        // is a VideoEditActivity.
        when (v?.id) {
            R.id.rl_addsticker -> listener.onAddSticker()
            R.id.rl_addtext -> listener.onAddText()
            R.id.iv_sticker_edit_confirm -> confirmSticker()
            R.id.iv_sticker_edit_cancel -> (attachedContext as? VideoEditActivity)?.closePanel()
        }
    }

    fun confirmSticker() {
        // onConfirm fires only when the package check passes and a listener has been set;
        // otherwise the click is ignored.
        if (PackageCheckUtils.isPackageValid(AppUtils.getAppPackageName()) && this::listener.isInitialized) listener.onConfirm()
    }

    private lateinit var viewList: ArrayList<BaseImageView>
    fun setViewList(views: ArrayList<BaseImageView>) {
        viewList = views
    }

    private lateinit var currentView: BaseImageView
    fun setCurrentView(currentEditBaseImageView: BaseImageView) {
        currentView = currentEditBaseImageView
    }

    /**
     * progressPosition is always stored, but the strip moves only while idle, so playback updates
     * do not move it during a drag or while a fling is settling.
     */
    fun updateProgress(progress: Int, isPositionScroll: Boolean, silentScroll: Boolean) {
        progressPosition = progress
        if (progressRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING && progressRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
            Log.d(TAG, "updateProgress234 position = $progress")
            Log.d(TAG, "updateProgress234 totalCurrentPosition = " + controlView.getTotalCurrentPosition())
            progressRecyclerView.updateProgress(progress, isPositionScroll, silentScroll)
        }
    }

    interface StickerEditListener {
        fun onConfirm()
        fun onAddSticker()
        fun onAddText()
    }

    private lateinit var extractFrameThread: ExtractFrameWorkThread
    fun setListener(listener: StickerEditListener) {
        this.listener = listener
    }

    fun getListener(): StickerEditListener {
        return listener
    }

    fun addBubbleView(imageView: BaseImageView) {
        progressRecyclerView.refreshBubbleHandle(imageView)
    }

    fun bindBubbleViews(views: ArrayList<BaseImageView>, currentEditBaseImageView: BaseImageView) {}

    fun showBubbles(views: ArrayList<BaseImageView>, currentEditBaseImageView: BaseImageView, touchable: Boolean) {
        progressRecyclerView.addBubbleHandle(views, currentEditBaseImageView)
    }

    fun focusBubble(currentEditBaseImageView: BaseImageView) {
        progressRecyclerView.setCertainBubbleHandleInControl(currentEditBaseImageView)
    }

    // Receives extracted frames from the worker thread and hands them to the adapter
    private val uiHandler: Handler = object : Handler() {
        // Only what 0 is handled. refreshThumbnails removes queued what-0 messages before clearing
        // infos, so frames from an earlier thread are not added to the new list.
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                val info = msg.obj as VideoEditInfo
                progressRvAdapter.addThumb(info)
            }
        }
    }

    fun removeBubble(currentEditBaseImageView: BaseImageView) {
        progressRecyclerView.removeBubbleHandle(currentEditBaseImageView)
    }

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private val TAG = this.javaClass.name

    /**
     * Any scroll pauses playback and seeks to the strip's progress, so the shown frame follows the
     * timeline.
     */
    override fun onScrollChanged(selectPosition: Int, scrollPosition: Int, progress: Long) {
        controlView.player.playWhenReady = false
        controlView.seekToTotalPosition(progress)
        Log.d(TAG, "onscrolled progress = $progress")
    }

    /**
     * The safe calls skip a null handle or a handle with no bound view.
     */
    override fun onLeftHandleMoved(bubbleHandleView: BubbleHandleView?, duration: Int) {
        bubbleHandleView?.baseImageView?.startTime = duration
    }

    override fun onRightHandleMoved(bubbleHandleView: BubbleHandleView?, duration: Int) {
        bubbleHandleView?.baseImageView?.endTime = duration
    }

    /**
     * Moving the whole panel shifts both ends, so startTime and endTime are written together.
     */
    override fun onScrollPanelMoved(bubbleHandleView: BubbleHandleView?, startProgress: Int, endProgress: Int) {
        Log.d(TAG, "onScrollPanelMove startTime = $startProgress")
        Log.d(TAG, "onScrollPanelMove endTime = $endProgress")
        bubbleHandleView?.baseImageView?.startTime = startProgress
        bubbleHandleView?.baseImageView?.endTime = endProgress
    }

    /**
     * Leaves at most one overlay in edit mode: all views in viewList are cleared first, then the
     * selected bubble's view is set. viewList must be assigned, or the lateinit read throws.
     */
    override fun onBubbleSelected(bubbleHandleView: BubbleHandleView?) {
        for (imageView in viewList) {
            imageView.setInEdit(false)
        }
        bubbleHandleView?.baseImageView?.setInEdit(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the thumbnail bitmaps held by the adapter when the fragment is destroyed.
        progressRvAdapter.recycleBitmaps()
    }
}
