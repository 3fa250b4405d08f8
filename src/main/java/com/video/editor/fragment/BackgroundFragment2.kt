/*
 * Shows a grid of background choices (colors, bitmaps, blur levels) through
 * BackgroundComplexRvAdapter and passes each pick to the host, which must implement
 * OnBackgroundEditListener. onAttach stores the host as the listener. onCreateView inflates the
 * layout. onActivityCreated then builds the grid and wires the confirm button. The fragment
 * registers itself as the adapter's callback target, forwards each selection to the host, and
 * calls onDestroy to release the adapter's texture holder.
 */
package com.video.editor.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.video.editor.adapter.BackgroundComplexRvAdapter
import com.video.editor.coom.R
import kotlinx.android.synthetic.main.fragmeng_background2_layout.*

/**
 * 背景图
 */
class BackgroundFragment2 : Fragment(), BackgroundComplexRvAdapter.OnBgColorAddClickListener, BackgroundComplexRvAdapter.OnBitmapItemClickListener, BackgroundComplexRvAdapter.OnBlurItemClickListener {
    private lateinit var mView: View
    private var context: Context? = null
    private lateinit var mListener: OnBackgroundEditListener
    private lateinit var mBackGroundAdapter: BackgroundComplexRvAdapter
    private lateinit var mGridLayoutManager: GridLayoutManager
    // The grid has five columns, so ordinary items sit five to a row.
    private val spanCount = 5
    private var action: String = pickStickerAction
    private var previousAction: String = pickStickerAction
    private val receiverAddStickerAction = "RECEIVER_ADD_STICKER"
    private val tag = javaClass.name
    private var bitmaps: MutableList<Bitmap>? = ArrayList()
    // Inserts the Bitmap in msg.obj at position msg.arg1, which must lie in 0..size: with two
    // stored bitmaps, arg1 = 2 appends and arg1 = 3 throws IndexOutOfBoundsException.
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            bitmaps?.let {
                val bitmap = msg.obj as Bitmap
                val index = msg.arg1
                it.add(index, bitmap)
            }
        }
    }
    private var ready = true

    companion object {
        private var pickStickerAction = "PICK_STICKER"
        private var trimStickerAction = "TRIM_STICKER"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragmeng_background2_layout, container, false)
        return mView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.context = context

        // The host must implement OnBackgroundEditListener, or this cast throws ClassCastException
        // while the fragment attaches.
        mListener = context as OnBackgroundEditListener

    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The grid redraws only when the fragment becomes visible again, not when it is hidden.
        if(!hidden){
            mBackGroundAdapter.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // This runs after onCreateView, so the synthetic view references such as rv_background
        // already resolve to the inflated layout.
        super.onActivityCreated(savedInstanceState)
        initRecyclerView()
        initViews()
        initEvent()
    }
    fun initRecyclerView(){
        val context = context!!.applicationContext
        mGridLayoutManager = GridLayoutManager(context, spanCount)
        // For an item of view type 1, this returns 5 so it fills a whole row; every other item
        // returns 1.
        mGridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter=rv_background.adapter
                // view type 1 spans the whole row
                return if(adapter!!.getItemViewType(position) == 1) mGridLayoutManager.spanCount else 1
            }

        }
        val rvBackground = rv_background
        rvBackground.layoutManager = mGridLayoutManager
		// Registering this fragment for all three adapter callbacks routes color, blur and bitmap
		// picks to the handlers below.
		mBackGroundAdapter = BackgroundComplexRvAdapter(context).apply {
            setOnBgColorAddClickListener(this@BackgroundFragment2)
			setOnBlurItemClickListener(this@BackgroundFragment2)
			setOnBitmapItemClickListener(this@BackgroundFragment2)
		}
        rvBackground.adapter = mBackGroundAdapter
    }
    fun initEvent(){
        iv_bubbletext_confirm.setOnClickListener {
            // Guards against calling the listener before onAttach has assigned it.
            if(this::mListener.isInitialized){
                mListener.onConfirm()
            }
        }
    }
    override fun onStart() {

        super.onStart()

    }
	override fun onColorAdd(color: Int) {
		// Forwards the color without refreshing the grid, unlike the bitmap and blur handlers.
		mListener.onBgColorSelected(color)
	}

	override fun onBitmapSelected(bitmap: Bitmap, url: String) {
		mListener.onBackgroundBitmapPicked(bitmap,url)
		mBackGroundAdapter.notifyDataSetChanged()
	}

	override fun onBlurSelected(blur: Int) {
		mListener.onBlurSelected(blur)
		mBackGroundAdapter.notifyDataSetChanged()
	}

	override fun onDestroy() {
		super.onDestroy()
		// mBackGroundAdapter is lateinit, so this needs onActivityCreated to have run first.
		mBackGroundAdapter.releaseTextureHolder()
	}

    fun initViews() {

    }
    override fun onDestroyView() {

        super.onDestroyView()

    }
    // The host activity implements this interface to receive every selection and the confirm tap.
    interface OnBackgroundEditListener {
        fun onBackgroundBitmapPicked(bitmap: Bitmap, url:String)
        fun onConfirm()
		fun onBgColorSelected(color: Int)
		fun onBlurSelected(blur: Int)
    }
}
