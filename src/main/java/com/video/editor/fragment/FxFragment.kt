/*
 * Drives an effects panel made of a horizontal FxColorIndicatorBar filled with video thumbnails
 * and a row of effect options. The host must implement OnTouchListener; onAttach casts the host to
 * it, and option touches, bar position changes and cancel or confirm taps are all forwarded there.
 * onActivityCreated builds the bar and its adapter before the options. Each time the panel is
 * shown again, extractThumbs stops any running extraction and starts a new thread that is handed
 * uiHandler. uiHandler appends each VideoEditInfo it receives to the adapter. The host moves the
 * bar through updateSplitProgress, addMarker and setIndicatorPosition.
 */
package com.video.editor.fragment

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bean.VideoBean
import com.video.editor.VideoEditActivity
import com.video.editor.adapter.VideoEffectsRvAdapter
import com.video.editor.bean.VideoEditInfo
import com.video.editor.coom.R
import com.video.editor.ext.configOptions
import com.video.editor.util.DisplayUtil
import com.video.editor.util.ExtractCertainNumFrameThread
import com.video.editor.view.FxColorIndicatorBar
import com.video.editor.view.VideoThumbSpacingItemDecoration

import java.io.File

class FxFragment : Fragment(), FxColorIndicatorBar.IFxIndicatorBarListener {
    lateinit var mIndicatorRvAdapter: VideoEffectsRvAdapter
    /**
     * A new thread is created for every extraction. The previous one is interrupted first, and the
     * current one is interrupted again in onDestroy.
     */
    lateinit var mExtractCertainNumFrameThread: ExtractCertainNumFrameThread
    private lateinit var mView: View
    private var context: Context? = null
    var listener: OnTouchListener? = null
        private set
    private val logTag: String = javaClass.name

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * adapter updates run on that thread.
     */
    private val uiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    val editInfo = msg.obj as VideoEditInfo
                    // Only messages with what equal to 0 are handled; thumbnails are appended in
                    // the order they arrive.
                    mIndicatorRvAdapter.addEditInfo(editInfo)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_fx_layout, container, false)
        return mView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.context = context
        // If the host does not implement OnTouchListener, this cast throws ClassCastException and
        // attaching fails.
        this.listener = context as OnTouchListener
    }

    /**
     * This runs only when the hidden state changes, so extraction starts when the panel is shown
     * again. It relies on onActivityCreated having already created mIndicatorRvAdapter, because
     * extractThumbs uses it.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            extractThumbs()
        }
    }

    var indicatorBar: FxColorIndicatorBar? = null
        private set
    private lateinit var spacingDecoration: VideoThumbSpacingItemDecoration
    fun setupIndicatorBar() {
        // 设置适配器
        indicatorBar = mView.findViewById(com.video.editor.R.id.rv_indicator)
        indicatorBar?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mIndicatorRvAdapter = VideoEffectsRvAdapter(context, 0)

        indicatorBar?.adapter = mIndicatorRvAdapter
        // 添加间隔
        spacingDecoration = VideoThumbSpacingItemDecoration()
        spacingDecoration.setLeftSpace(DisplayUtil.dipToPx(10f))
        spacingDecoration.setRightSpace(DisplayUtil.dipToPx(10f))
        indicatorBar?.addItemDecoration(spacingDecoration)

        // This sets the shared static that extractThumbs later reads to size each thumbnail.
        ClipFragment.screenWidth = requireContext().resources.displayMetrics.widthPixels
        // The 20dp removed here matches the 10dp left and right spacing added above. For example,
        // if dipToPx(20f) gives 60, a 1080 px screen leaves 1020.
        val rangeWidth = ClipFragment.screenWidth - DisplayUtil.dipToPx(20f)
        // 设置指示器总长度
        indicatorBar?.initialize()
        indicatorBar?.setRangeWidth(rangeWidth)
    }

    fun bindIndicatorListener() {
        indicatorBar?.setFxIndicatorBarListener(this)
    }

    private fun extractThumbs() {
        Log.d(logTag, "initThumbs:")
        // An earlier extraction stops, and its frames not yet shown are dropped.
        if (this::mExtractCertainNumFrameThread.isInitialized) mExtractCertainNumFrameThread.interrupt()
        uiHandler.removeCallbacksAndMessages(null)
        // The adapter is emptied so frames from the new extraction do not append to the old ones.
        mIndicatorRvAdapter.clear()
        // The trim span is reset to the whole video, from 0 to VideoBean.duration.
        indicatorBar?.duration = VideoBean.duration
        indicatorBar?.trimStartTime = 0
        indicatorBar?.trimEndTime = VideoBean.duration
        val sdCard = Environment.getExternalStorageDirectory()
        val saveFrameFolder = sdCard.absolutePath + File.separator + "DCIM" + File.separator + "CoolVideoEditor" + File.separator + "tempPics"
        val thumbnailsCount = 16
        // The usable width is split into 16 slots. For example, 1020 / 16 = 63.75, which toInt
        // below truncates to 63.
        val width = (ClipFragment.screenWidth - DisplayUtil.dipToPx(20f)) / thumbnailsCount.toFloat()

        mExtractCertainNumFrameThread = ExtractCertainNumFrameThread(context, 50, 50, uiHandler, VideoEditActivity.getThumbnailPaths(), "", 0, thumbnailsCount, width.toInt())

        // Any exception from start becomes a toast, so the panel stays up without thumbnails.
        try {
            mExtractCertainNumFrameThread.start()
        } catch (e: Exception) {
            Toast.makeText(context, "Url is invalid", Toast.LENGTH_LONG).show()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupIndicatorBar()
        bindIndicatorListener()

        // Each option gets its position stored on itself and its row tagged with it, just as in
        // FilterFragment.
        configOptions().forEachIndexed { index, option ->
            val optionView = LayoutInflater.from(context).inflate(R.layout.item_record_beauty, null)
            optionView.findViewById<ImageView>(com.video.editor.R.id.iv_beauty_image).setImageResource(option.iconResId)
            optionView.findViewById<ImageView>(com.video.editor.R.id.iv_beauty_image_big).setImageResource(option.iconResId)
            optionView.findViewById<TextView>(com.video.editor.R.id.tv_beauty_text).text = option.optionName

            // The purchase flag is read, but the prime badge stays disabled
            PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("is_one_time_pay", false)
            if (false && index > 0 && index < 7) {
                optionView.findViewById<ImageView>(com.video.editor.R.id.iv_prime).visibility = View.VISIBLE
            }

            optionView.tag = option
            option.index = index
            requireView().findViewById<LinearLayout>(com.video.editor.R.id.ll_container).addView(optionView)
            // Every touch event goes to the host with the option index before local handling.
            // Returning true consumes the event, so this row keeps receiving the rest of the
            // gesture. On UP or CANCEL the small icon comes back and the big one is hidden.
            optionView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    listener?.onItemTouch(v, index, event)
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            optionView.findViewById<View>(com.video.editor.R.id.iv_beauty_image).visibility = View.VISIBLE
                            optionView.findViewById<View>(com.video.editor.R.id.iv_beauty_image_big).visibility = View.GONE
                        }
                    }
                    return true
                }
            })
        }

        // The bar drops its pending edit before the host is told about the cancel.
        requireView().findViewById<ImageView>(com.video.editor.R.id.iv_fx_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                indicatorBar?.cancelEdit()
                listener?.onCancelEdit()
            }
        })
        // The bar commits its edit before the host is told about the confirm.
        requireView().findViewById<ImageView>(com.video.editor.R.id.iv_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                indicatorBar?.confirmEdit()
                listener?.onConfirmEdit()
            }
        })
    }

    fun updateSplitProgress(position: Int) {
        indicatorBar?.setSplitProgress(position)
        Log.d(logTag, "updateSplitProgress: position = $position")
    }

    fun addMarker(startMs: Long, optionName: String) {
        indicatorBar?.addMarker(startMs, optionName)
    }

    fun setIndicatorPosition(position: Long) {
        indicatorBar?.setIndicatorPosition(position)
    }

    /**
     * Position changes from the bar pass straight through to the host; the trim callbacks below do
     * nothing.
     */
    override fun onPositionChanged(position: Int) {
        listener?.onPositionChanged(position)
    }

    override fun onStartTrimChanged(position: Int) {
    }

    override fun onEndTrimChanged(position: Int) {
    }

    /**
     * The thread is stopped and queued messages are removed, so no late thumbnail reaches the
     * adapter after it has been released.
     */
    override fun onDestroy() {
        super.onDestroy()
        mIndicatorRvAdapter.release()
        if (this::mExtractCertainNumFrameThread.isInitialized) mExtractCertainNumFrameThread.interrupt()
        uiHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    interface OnTouchListener {
        fun onItemTouch(view: View, index: Int, event: MotionEvent)
        fun onPositionChanged(position: Int)
        fun onConfirmEdit()
        fun onCancelEdit()
    }

}
