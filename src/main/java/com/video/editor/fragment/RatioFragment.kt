/*
 * Lets the user pick an aspect ratio for the current clip from original, 1:1, 4:5, 16:9 and 9:16,
 * and reports each choice to the hosting activity, which must implement OnRatioEditListener. A tap
 * on a ratio tile highlights its icon, sends a preview and stores a name and value pair. The
 * confirm button then sends whichever pair was stored last. When the fragment is shown again,
 * selectRatioItem redraws the highlight from the current clip in VideoEditActivity.videoBeanList,
 * looked up by CustomPlayerControlView.mCurrentVideoIndex. Two further buttons switch an item
 * mode, which is sent to the host and redrawn from itemMode.
 */
package com.video.editor.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.camera.function.main.util.MobClickUtil
import com.video.editor.VideoEditActivity
import com.video.editor.coom.R
import com.video.editor.view.CustomPlayerControlView
import com.video.editor.view.MPlayerView

/**
 * Serves as the click listener for every ratio tile and both item-mode buttons, and onClick routes
 * them by view id. The confirm button has its own lambda instead.
 */
class RatioFragment : Fragment(), View.OnClickListener {

    lateinit var rootView: View
    private var context: Context? = null
    private var mEditListener: OnRatioEditListener? = null
    /**
     * Width divided by height of the stored choice, so 4:5 is 4 / 5 = 0.8. Together with ratioName
     * it is what the confirm button sends, so with these defaults an untouched confirm reports 1:1
     * with 1.0f.
     */
    private var ratioValue = 1.0f
    private var ratioName = "1:1"
    private var heightWidthRatio: Float = 0.0f
    /**
     * Set by the two item-mode buttons and read by selectRatioItem to redraw their icons. This is
     * needed because resetRatioImages leaves those icons alone.
     */
    private var itemMode = 0

    /**
     * Implemented by the host activity. A preview fires on every ratio tap, a confirm only from
     * the confirm button, and a mode change from the two mode buttons.
     */
    interface OnRatioEditListener {
        fun onRatioConfirmed(ratioName: String, ratio: Float)
        fun onRatioPreview(ratioName: String, ratio: Float)
        fun onItemModeChanged(mode: Int)
    }

    companion object

    fun getEditListener() = mEditListener

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.context = context
        // The cast throws if the host does not implement OnRatioEditListener, so this fragment can
        // only be attached to such an activity. A null context also fails at this cast.
        mEditListener = context as OnRatioEditListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        heightWidthRatio = (resources.displayMetrics.heightPixels * 1.0f) / (resources.displayMetrics.widthPixels * 1.0f)
        rootView =  inflater.inflate(R.layout.fragment_ratio_layout, container, false)
        return rootView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only when the fragment becomes visible, so the highlight follows the clip that is
        // current at that moment rather than the one from the last visit.
        if (!hidden) {
            // If the index is negative or past the end of the list, as with an empty list, the
            // refresh is skipped and the previous highlight stays.
            if (CustomPlayerControlView.mCurrentVideoIndex >=0 && CustomPlayerControlView.mCurrentVideoIndex < VideoEditActivity.videoBeanList.size) {
                // A clip kept in its own ratio ("original") is at its original ratio.
                var videoRatio = VideoEditActivity.videoBeanList[CustomPlayerControlView.mCurrentVideoIndex].let { if (it.ratioName == "original") it.originalRatio else it.videoRatio }
                var originalRatio = VideoEditActivity.videoBeanList[CustomPlayerControlView.mCurrentVideoIndex].originalRatio
                // For an "original" clip both arguments are equal, so in a single-clip edit
                // selectRatioItem picks the original tile.
                selectRatioItem(videoRatio,originalRatio)
            }

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are set here rather than in onCreateView because view is only non-null after
        // onCreateView has returned.
        view!!.findViewById<ImageView>(R.id.iv_ratio_confirm).setOnClickListener {
            getEditListener()?.onRatioConfirmed(ratioName, ratioValue)
        }
        view!!.findViewById<FrameLayout>(R.id.fl_orifinal).setOnClickListener(this)
        view!!.findViewById<FrameLayout>(R.id.fl_1_1).setOnClickListener(this)
        view!!.findViewById<FrameLayout>(R.id.fl_4_5).setOnClickListener(this)
        view!!.findViewById<FrameLayout>(R.id.fl_16_9).setOnClickListener(this)
        view!!.findViewById<FrameLayout>(R.id.fl_9_16).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ratio_have_item).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ratio_no_item).setOnClickListener(this)
    }

    /**
     * Sets all five ratio icons to their unselected drawables so that each caller can then
     * highlight exactly one. The item-mode icons are not touched.
     */
    fun resetRatioImages() {
        view!!.findViewById<ImageView>(R.id.img_original).setImageResource(R.drawable.ratio_original_noselected)
        view!!.findViewById<ImageView>(R.id.img_1_1).setImageResource(R.drawable.ratio_1_1_noselected)
        view!!.findViewById<ImageView>(R.id.img_4_5).setImageResource(R.drawable.ratio_4_5_noselected)
        view!!.findViewById<ImageView>(R.id.img_9_16).setImageResource(R.drawable.ratio_9_16_noselected)
        view!!.findViewById<ImageView>(R.id.img_16_9).setImageResource(R.drawable.ratio_16_9_noselected)
    }

    override fun onClick(view: View?) {
        // The parameter named view shadows the fragment's view property, so the branches below use
        // this.view to reach the layout.
        when (view!!.id) {
            R.id.fl_orifinal -> {
                resetRatioImages();
                this.view!!.findViewById<ImageView>(R.id.img_original).setImageResource(R.drawable.ratio_original_selected)
                Log.d("ratio", "videoRatio = " + VideoEditActivity.videoBeanList[CustomPlayerControlView.mCurrentVideoIndex].videoRatio)
                getEditListener()?.onRatioPreview("original",VideoEditActivity.videoBeanList[CustomPlayerControlView.mCurrentVideoIndex].videoRatio)
                ratioValue = VideoEditActivity.videoBeanList[MPlayerView.mCurrentVideoIndex].videoRatio
                ratioName = "original"

            }
            R.id.fl_1_1 -> {
                resetRatioImages();
                this.view!!.findViewById<ImageView>(R.id.img_1_1).setImageResource(R.drawable.ratio_1_1_selected)
                // Each ratio branch follows the same order: clear the icons, highlight one, send a
                // preview, then store the pair that the confirm button will send.
                getEditListener()?.onRatioPreview("1:1",1.0f)
                ratioValue = 1.0f
                ratioName = "1:1"
            }
            R.id.fl_4_5 -> {
                resetRatioImages();
                this.view!!.findViewById<ImageView>(R.id.img_4_5).setImageResource(R.drawable.ratio_4_5_selected)
                getEditListener()?.onRatioPreview("4:5",0.8f)
                ratioValue = 0.8f
                ratioName = "4:5"

            }
            R.id.fl_9_16 -> {
                resetRatioImages();
                this.view!!.findViewById<ImageView>(R.id.img_9_16).setImageResource(R.drawable.ratio_9_16_selected)
                // 9 / 16 = 0.5625, a portrait ratio below 1.
                getEditListener()?.onRatioPreview("9:16",0.5625f)
                ratioValue = 0.5625f
                ratioName = "9:16"
            }
            R.id.fl_16_9 -> {
                resetRatioImages();
                this.view!!.findViewById<ImageView>(R.id.img_16_9).setImageResource(R.drawable.ratio_16_9_selected)
                // This is 16 / 9 written as a Float literal. selectRatioItem compares against the
                // same literal with exact equality, so both places must keep an identical value
                // for the tile to be recognised.
                getEditListener()?.onRatioPreview("16:9",1.7777778f)
                ratioValue = 1.7777778f
                ratioName = "16:9"
            }
            R.id.ratio_have_item ->{
                MobClickUtil.onEvent(context,"edit_click_ratio_model","0")
                this.view!!.findViewById<ImageView>(R.id.ratio_have_item).setImageResource(R.drawable.ratio_no_item_select)
                this.view!!.findViewById<ImageView>(R.id.ratio_no_item).setImageResource(R.drawable.ratio_have_item_noselect)
                getEditListener()?.onItemModeChanged(1)
                itemMode = 0
            }
            R.id.ratio_no_item ->{
                MobClickUtil.onEvent(context,"edit_click_ratio_model","1")
                this.view!!.findViewById<ImageView>(R.id.ratio_have_item).setImageResource(R.drawable.ratio_no_item_noselect)
                this.view!!.findViewById<ImageView>(R.id.ratio_no_item).setImageResource(R.drawable.ratio_have_item_select)
                getEditListener()?.onItemModeChanged(0)
                itemMode = 1
            }
        }

    }
    /**
     * Highlights the icon matching videoRatio using exact Float equality. A ratio other than
     * the four constants leaves every ratio icon unselected and keeps the previous ratioValue and
     * ratioName.
     */
    fun selectRatioItem(videoRatio: Float,originalRatio : Float) {
        resetRatioImages()
        // The original tile is chosen only when the clip is at its original ratio and it is the
        // only clip. With two clips both at 1.0f the 1:1 tile is highlighted instead, and with two
        // clips at 1.5f no tile is.
        if(originalRatio == videoRatio && VideoEditActivity.videoBeanList.size == 1){
            resetRatioImages()
            ratioValue = originalRatio
            ratioName = "original"
            view!!.findViewById<ImageView>(R.id.img_original).setImageResource(R.drawable.ratio_original_selected)
        }else if (videoRatio == 1.0f) {
            resetRatioImages();
            view!!.findViewById<ImageView>(R.id.img_1_1).setImageResource(R.drawable.ratio_1_1_selected)
            ratioValue = 1.0f
            ratioName = "1:1"
        } else if (videoRatio == 0.8f) {
            resetRatioImages();
            view!!.findViewById<ImageView>(R.id.img_4_5).setImageResource(R.drawable.ratio_4_5_selected)
            ratioValue = 0.8f
            ratioName ="4:5"
        } else if (videoRatio == 1.7777778f) {
            resetRatioImages();
            view!!.findViewById<ImageView>(R.id.img_16_9).setImageResource(R.drawable.ratio_16_9_selected)
            ratioValue = 1.7777778f
            ratioName = "16:9"
        } else if (videoRatio== 0.5625f) {
            resetRatioImages()
            view!!.findViewById<ImageView>(R.id.img_9_16).setImageResource(R.drawable.ratio_9_16_selected)
            ratioValue =0.5625f
            ratioName = "9:16"
        }
        // An itemMode other than 0 or 1 leaves both mode icons as they are.
        if(itemMode == 0){
            view!!.findViewById<ImageView>(R.id.ratio_have_item).setImageResource(R.drawable.ratio_no_item_select)
            view!!.findViewById<ImageView>(R.id.ratio_no_item).setImageResource(R.drawable.ratio_have_item_noselect)
        }else if(itemMode == 1){
            view!!.findViewById<ImageView>(R.id.ratio_have_item).setImageResource(R.drawable.ratio_no_item_noselect)
            view!!.findViewById<ImageView>(R.id.ratio_no_item).setImageResource(R.drawable.ratio_have_item_select)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
