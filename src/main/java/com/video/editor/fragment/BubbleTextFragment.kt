/*
 * Shows a grid of bubble and label stickers for the current video and passes each tap to the
 * hosting VideoEditActivity, which adds the sticker. onAttach takes the host as both context and
 * confirm listener. onActivityCreated then builds the grid and adapters, wires the confirm button
 * and works out the segment count. Showing the fragment enters trim mode only when
 * pendingModeSwitch is set, and hiding it always returns to pick mode, where the grid is visible.
 */
package com.video.editor.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.video.editor.VideoEditActivity
import com.video.editor.adapter.ComplexRvAdapter
import com.video.editor.adapter.RenderedStickerListAdapter
import com.video.editor.coom.R
import com.video.editor.view.MPlayerView

class BubbleTextFragment: Fragment(){

    /**
     * Number of grid columns; items of view type 1 span all of them, so they fill a whole row.
     */
    private val spanCount = 5
    private var selectionCount = 0
    private lateinit var rootView: View
    private var hostContext: Context? = null
    private lateinit var stickerGroupLayoutManager: LinearLayoutManager
    private lateinit var renderedStickerLayoutManager: LinearLayoutManager
    /**
     * Duration of the current video in 500-unit slices, rounded up.
     */
    private var segmentCount = 0
    private var listener: OnBubbleTextClipSelectionChangeListener? = null
    private lateinit var bubbleTextAdapter: ComplexRvAdapter
    private lateinit var renderedStickerAdapter: RenderedStickerListAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * When true, the next show switches to trim mode and clears the flag.
     */
    private var pendingModeSwitch = false
    private var previousMode = pickStickerMode
    private var currentMode = pickStickerMode
    private val addStickerAction = "RECEIVER_ADD_STICKER"

    private val logTag = javaClass.name
    /**
     * Filled only through myHandler, at the index each message gives.
     */
    private val bitmapList: MutableList<Bitmap> = ArrayList()
    private var ready = true

    interface OnBubbleTextClipSelectionChangeListener{
        fun onConfirm(selected: Boolean)
    }

    companion object {
        /**
         * switchMode compares modes by string value; any other string leaves the mode and views
         * unchanged.
         */
        private var pickStickerMode = "PICK_STICKER"
        private var trimStickerMode = "TRIM_STICKER"
    }

    // Inserts the bitmap carried in msg.obj at index msg.arg1
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (bitmapList != null) {
                // arg1 must lie between 0 and the list's current size, or ArrayList.add throws
                // IndexOutOfBoundsException.
                bitmapList.add(msg.arg1, msg.obj as Bitmap)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_bubbletext_layout, container, false)
        return rootView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        hostContext = context
        // The host must implement the listener, or this cast throws ClassCastException and attach
        // fails.
        listener = context as OnBubbleTextClipSelectionChangeListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These steps look views up through view!!, so they must run after onCreateView has
        // inflated rootView, as they do here.
        initLayoutManagers()
        initEvents()
        initConfirmButton()
        val videoBean = VideoEditActivity.videoBeanList[MPlayerView.mCurrentVideoIndex]
        // For example, a duration of 1200 gives 1200 / 500 = 2.4, which rounds up to 3 segments.
        segmentCount = Math.ceil((videoBean.duration * 1.0f / 500).toDouble()).toInt()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(logTag,"hidden = $hidden")
        if (!hidden) {
            if (pendingModeSwitch) {
                switchMode(trimStickerMode)
                pendingModeSwitch = false
            }
            bubbleTextAdapter.notifyDataSetChanged()
        }else{
            // Resetting on hide means the grid is visible again the next time the fragment is
            // shown, unless a trim switch is pending.
            switchMode(pickStickerMode)
        }
        if(!hidden){
            bubbleTextAdapter.notifyDataSetChanged()
        }
    }

    fun initLayoutManagers() {
        stickerGroupLayoutManager = LinearLayoutManager(hostContext)
        renderedStickerLayoutManager = LinearLayoutManager(hostContext)
        gridLayoutManager = GridLayoutManager(hostContext!!.applicationContext,spanCount)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter from the RecyclerView on each call rather than holding a
                // reference, so the view must still exist while the grid lays out.
                val adapter = view!!.findViewById<RecyclerView>(com.video.editor.R.id.rv_bubbletext).adapter
                return if (adapter!!.getItemViewType(position) == 1) gridLayoutManager.spanCount else 1
            }
        })
        stickerGroupLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        bubbleTextAdapter = ComplexRvAdapter(hostContext!!.applicationContext)
        bubbleTextAdapter.setBubbleTextItemClickListener(object : ComplexRvAdapter.OnBubbleTextItemClickListener {
            override fun onBubbleClick(bitmap: Bitmap?) {
                // Counts taps on both bubble and label items.
                selectionCount++
                addBubble(bitmap!!)
            }
        })
        bubbleTextAdapter.setLabelAddClickListener(object : ComplexRvAdapter.OnLabelAddClickListener {
            override fun onLabelAddClick() {
                selectionCount++
                addLabelBubble()
            }
        })
        view!!.findViewById<RecyclerView>(com.video.editor.R.id.rv_bubbletext).adapter = bubbleTextAdapter
        view!!.findViewById<RecyclerView>(com.video.editor.R.id.rv_bubbletext).layoutManager = gridLayoutManager
        // This local list is the host's thumbnails and hides the bitmapList field of the same
        // name.
        val bitmapList = (hostContext as VideoEditActivity).thumbnailBitmaps
        renderedStickerAdapter = RenderedStickerListAdapter(hostContext!!.applicationContext, bitmapList)
        renderedStickerLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
    }

    fun initEvents() {
    }

    fun initConfirmButton() {
        view!!.findViewById<ImageView>(com.video.editor.R.id.iv_bubbletext_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Always reports false, whatever the mode or the number of selections.
                listener?.onConfirm(false)
            }
        })
    }

    /**
     * Trim mode hides the grid and sets the confirm icon; pick mode only shows the grid again and
     * leaves the icon as it is.
     */
    fun switchMode(targetMode: String) {
        if (targetMode == pickStickerMode) {
            currentMode = pickStickerMode
            view!!.findViewById<RecyclerView>(com.video.editor.R.id.rv_bubbletext).visibility = View.VISIBLE
        } else if (targetMode == trimStickerMode) {
            currentMode = trimStickerMode
            view!!.findViewById<RecyclerView>(com.video.editor.R.id.rv_bubbletext).visibility = View.GONE
            view!!.findViewById<ImageView>(com.video.editor.R.id.iv_bubbletext_confirm).setImageResource(R.drawable.confirm)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    fun addBubble(bitmap: Bitmap) {
        Log.d(logTag, "addBubble")
        // addSticker receives the tapped bitmap with 0 as its second argument; taps are ignored
        // when the host is not VideoEditActivity.
        if (hostContext != null && hostContext is VideoEditActivity) {
            (hostContext as VideoEditActivity).addSticker(bitmap, 0)
        }
    }

    fun addLabelBubble() {
        Log.d(logTag, "addBubble")
        if (hostContext != null && hostContext is VideoEditActivity) {
            (hostContext as VideoEditActivity).addTextSticker()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        super.onDestroy()
        // bubbleTextAdapter is lateinit, so this throws UninitializedPropertyAccessException if
        // onActivityCreated never ran.
        bubbleTextAdapter.refreshBubbles()
    }

}
