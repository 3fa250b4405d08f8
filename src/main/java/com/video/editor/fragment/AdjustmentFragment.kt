/*
 * Lets the user tune ten picture adjustments of the video in an MPlayerView with one shared
 * BubbleSeekBar, chosen from a horizontal RecyclerView list. onActivityCreated builds the list
 * adapter, wires the views and creates the ten GL filters. The first time the fragment is shown,
 * those filters are handed to the player for the whole video duration. Picking a list item sets
 * the slider's range and restores that type's stored value; dragging writes the value straight
 * into the matching filter, and releasing stores it. setPlayerView has to be called before the
 * fragment is first shown, because the filters are attached only once.
 */
package com.video.editor.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bean.VideoBean
import com.filter.more.filter.GlBrightnessFilter
import com.filter.more.filter.GlContrastFilter
import com.filter.more.filter.GlHazeFilter
import com.filter.more.filter.GlHighlightFilter
import com.filter.more.filter.GlHueFilter
import com.filter.more.filter.GlSaturationFilter
import com.filter.more.filter.GlShadowFilter
import com.filter.more.filter.GlSharpenFilter
import com.filter.more.filter.GlVignetteFilter
import com.filter.more.filter.GlWhiteBalanceFilter
import com.video.editor.adapter.AdjustmentAdapter
import com.video.editor.coom.R
import com.video.editor.view.MPlayerView
import com.video.editor.view.bubbleseekbar.BubbleSeekBar

/**
 * Acts as its own click listener for the cancel and confirm buttons and as the progress listener
 * of the single seek bar.
 */
class AdjustmentFragment : Fragment(), View.OnClickListener, BubbleSeekBar.OnProgressChangedListener {

    private val midProgress = 50
    private val fullScale = 100
    private val adjustmentNone = 0
    /**
     * halfScale gives the symmetric -50..50 range used by brightness, contrast, white balance,
     * saturation, shadow and highlight.
     */
    private val halfScale = 50

    /**
     * Type codes run 1..10 in list order, because selectAdjustment maps adapter position p to code
     * p + 1.
     */
    private val adjustmentBrightness = 1
    private val adjustmentContrast = 2
    private val adjustmentWhiteBalance = 3
    private val adjustmentSaturation = 4
    private val adjustmentShadow = 5
    private val adjustmentHighlight = 6
    private val adjustmentHue = 7
    private val adjustmentVignette = 8
    private val adjustmentSharpen = 9
    private val adjustmentHaze = 10

    /**
     * Vignette, sharpen and haze run 0..100, and hue runs -180..180; the other six types use the
     * halfScale range.
     */
    private val maxVignette = 100
    private val minVignette = 0
    private val maxSharpen = 100
    private val minSharpen = 0
    private val maxHaze = 100
    private val minHaze = 0
    private val maxHueFilter = 180
    private val minHueFilter = -180

    /**
     * These hold the last released slider value per type and are read back when that type's slider
     * is shown. A start of 0 is the middle of the -50..50 and -180..180 ranges and the left end of
     * the 0..100 ranges.
     */
    private var brightnessValue = 0f
    private var contrastValue = 0f
    private var whiteBalanceValue = 0f
    private var saturationValue = 0f
    private var shadowValue = 0f
    private var highlightValue = 0f
    private var hueValue = 0f
    private var vignetteValue = 0f
    private var sharpenValue = 0f
    private var hazeValue = 0f

    /**
     * Keeps the filters from being added to the player again on later show/hide cycles.
     */
    private var filtersApplied = false
    private var playerView: MPlayerView? = null
    /**
     * The slider writes into these same filter instances that onHiddenChanged gives to the player
     * view, so they are created once in initFilters and not replaced afterwards.
     */
    lateinit var mAdjustmentAdapter: AdjustmentAdapter
    lateinit var glWhiteBalanceFilter: GlWhiteBalanceFilter
    lateinit var glVignetteFilter: GlVignetteFilter
    lateinit var glHazeFilter: GlHazeFilter
    lateinit var glHighlightFilter: GlHighlightFilter
    lateinit var glSharpenFilter: GlSharpenFilter
    lateinit var glContrastFilter: GlContrastFilter
    lateinit var glBrightnessFilter: GlBrightnessFilter
    lateinit var glHueFilter: GlHueFilter
    lateinit var glSaturationFilter: GlSaturationFilter
    lateinit var glShadowFilter: GlShadowFilter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_adjust_layout, container, false)
        return mView
    }

    private lateinit var mView: View
    private var context: Context? = null
    private var listener: OnAdjustListener? = null

    private var selectedType = adjustmentBrightness

    /**
     * The cast throws ClassCastException if the host does not implement OnAdjustListener, so any
     * host activity must implement it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.context = context
        listener = context as OnAdjustListener
    }

    /**
     * The adapter must exist before initViews assigns it to the RecyclerView, and the filters must
     * exist before onHiddenChanged or a slider callback touches them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mAdjustmentAdapter = AdjustmentAdapter(getContext())
        mAdjustmentAdapter.setOnAdjustmentClickListener(object : AdjustmentAdapter.OnAdjustmentClickListener {
            override fun onAdjustmentClick(position: Int) {
                Log.d(TAG, "onAdjustmentItemClick")
                selectAdjustment(position)
            }
        })
        initViews()
        initFilters()
        resetSelection()
    }

    fun initFilters() {
        glWhiteBalanceFilter = GlWhiteBalanceFilter()
        glVignetteFilter = GlVignetteFilter()
        glHazeFilter = GlHazeFilter()
        glShadowFilter = GlShadowFilter()
        glHighlightFilter = GlHighlightFilter()
        glSharpenFilter = GlSharpenFilter()
        glContrastFilter = GlContrastFilter()
        glBrightnessFilter = GlBrightnessFilter()
        glHueFilter = GlHueFilter()
        glSaturationFilter = GlSaturationFilter()
    }


    /**
     * When shown, the ten filters are added once, in this order, over 0..VideoBean.duration,
     * followed by one render request. Each show then highlights the first list item and loads the
     * brightness range and value. resetSelection runs on both hide and show, so selectedType
     * always starts at brightness to match that highlight.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (!filtersApplied) {
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glBrightnessFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glContrastFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glWhiteBalanceFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glSaturationFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glHighlightFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glShadowFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glHueFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glSharpenFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glVignetteFilter)
                playerView?.addAdjustFilterPeriod(0, VideoBean.duration, glHazeFilter)
                playerView?.requestRender()
                filtersApplied = true
            }
            mAdjustmentAdapter.setSelectedIndex(0)
            showBrightnessSeekBar()
            mAdjustmentAdapter.notifyDataSetChanged()
        }
        resetSelection()
    }

    fun setPlayerView(playerView: MPlayerView) {
        this.playerView = playerView
    }

    /**
     * Uses view!!, so it may only run after onCreateView has returned a view; onActivityCreated
     * meets that.
     */
    fun initViews() {
        view!!.findViewById<ImageView>(R.id.iv_adjust_cancel).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_adjust_confirm).setOnClickListener(this)
        val rvList = view!!.findViewById<RecyclerView>(R.id.rv_adjust)
        rvList.adapter = mAdjustmentAdapter
        rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.setOnProgressChangedListener(this)
    }


    /**
     * Adapter position 6 gives code 7, so the hue branch sets the slider to -180..180. A position
     * outside 0..9 matches no branch, which leaves the slider unchanged, and later drags also
     * match nothing.
     */
    fun selectAdjustment(index: Int) {
        Log.d(TAG, "onAdjustmentSelected")
        selectedType = index + 1

        when (selectedType) {
            adjustmentBrightness -> showBrightnessSeekBar()

            adjustmentContrast -> showContrastSeekBar()

            adjustmentWhiteBalance -> showWhiteBalanceSeekBar()

            adjustmentSaturation -> showSaturationSeekBar()

            adjustmentShadow -> showShadowSeekBar()

            adjustmentHighlight -> showHighlightSeekBar()

            adjustmentHue -> showHueSeekBar()

            adjustmentVignette -> showVignetteSeekBar()

            adjustmentSharpen -> showSharpenSeekBar()

            adjustmentHaze -> showHazeSeekBar()
        }
    }

    /**
     * Every show method rewrites the one shared seek bar: first max and min, then the stored
     * value, then refresh to redraw it. For brightness that is -50..50 with the saved value, which
     * is 0 until the first release.
     */
    fun showBrightnessSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = halfScale.toFloat()
        seekBar.min = -halfScale.toFloat()
        seekBar.setProgress(brightnessValue)
        seekBar.refresh()
    }

    fun showContrastSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = halfScale.toFloat()
        seekBar.min = -halfScale.toFloat()
        seekBar.setProgress(contrastValue)
        seekBar.refresh()
    }

    fun showWhiteBalanceSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = halfScale.toFloat()
        seekBar.min = -halfScale.toFloat()
        seekBar.setProgress(whiteBalanceValue)
        seekBar.refresh()
    }

    fun showSaturationSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = halfScale.toFloat()
        seekBar.min = -halfScale.toFloat()
        seekBar.setProgress(saturationValue)
        seekBar.refresh()
    }

    fun showShadowSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = halfScale.toFloat()
        seekBar.min = -halfScale.toFloat()
        seekBar.setProgress(shadowValue)
        seekBar.refresh()
    }

    fun showHighlightSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = halfScale.toFloat()
        seekBar.min = -halfScale.toFloat()
        seekBar.setProgress(highlightValue)
        seekBar.refresh()
    }

    /**
     * Hue is the only type whose range goes beyond ±50; a stored hue of -120 is restored within
     * -180..180.
     */
    fun showHueSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = maxHueFilter.toFloat()
        seekBar.min = minHueFilter.toFloat()
        seekBar.setProgress(hueValue)
        seekBar.refresh()
    }

    /**
     * Vignette is one-sided, so its default of 0 puts the thumb at the far left instead of the
     * centre.
     */
    fun showVignetteSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = maxVignette.toFloat()
        seekBar.min = minVignette.toFloat()
        seekBar.setProgress(vignetteValue)
        seekBar.refresh()
    }

    fun showSharpenSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = maxSharpen.toFloat()
        seekBar.min = minSharpen.toFloat()
        seekBar.setProgress(sharpenValue)
        seekBar.refresh()
    }

    fun showHazeSeekBar() {
        val seekBar = view!!.findViewById<BubbleSeekBar>(R.id.seekbar_controll)
        seekBar.max = maxHaze.toFloat()
        seekBar.min = minHaze.toFloat()
        seekBar.setProgress(hazeValue)
        seekBar.refresh()
    }

    /**
     * The fromUser check makes the setProgress calls in the show methods leave the filters
     * untouched. The raw slider value is passed on without scaling; for example, dragging
     * brightness to 25 calls setBrightness(25f) and then asks the player to render again. Nothing
     * is stored here; storing happens on release.
     */
    override fun onProgressChanged(seekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
        if (fromUser) {
            Log.d(TAG, "progressFloat = $progressFloat")
            when (selectedType) {
                adjustmentBrightness -> {
                    glBrightnessFilter.setBrightness(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentContrast -> {
                    glContrastFilter.setContrast(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentWhiteBalance -> {
                    glWhiteBalanceFilter.setWhiteBalance(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentSaturation -> {
                    glSaturationFilter.setSaturation(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentShadow -> {
                    glShadowFilter.setShadow(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentHighlight -> {
                    glHighlightFilter.setHighlight(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentHue -> {
                    glHueFilter.setHue(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentVignette -> {
                    glVignetteFilter.setVignette(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentSharpen -> {
                    glSharpenFilter.setSharpness(progressFloat)
                    playerView?.requestRender()
                }

                adjustmentHaze -> {
                    glHazeFilter.setHaze(progressFloat)
                    playerView?.requestRender()
                }
            }
        }
    }

    /**
     * Stores the released value for the current type, so that reselecting the type later puts the
     * thumb back where it was. The filter already received this value during the drag.
     */
    override fun getProgressOnActionUp(seekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {
        when (selectedType) {
            adjustmentBrightness -> brightnessValue = progressFloat

            adjustmentContrast -> contrastValue = progressFloat

            adjustmentWhiteBalance -> whiteBalanceValue = progressFloat

            adjustmentSaturation -> saturationValue = progressFloat

            adjustmentShadow -> shadowValue = progressFloat

            adjustmentHighlight -> highlightValue = progressFloat

            adjustmentHue -> hueValue = progressFloat

            adjustmentVignette -> vignetteValue = progressFloat

            adjustmentSharpen -> sharpenValue = progressFloat

            adjustmentHaze -> hazeValue = progressFloat
        }
    }

    override fun getProgressOnFinally(seekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {

    }

    /**
     * Only the cancel and confirm buttons are registered with this listener, so any other id is
     * ignored; a null view throws on v!!.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_adjust_cancel -> cancelAdjustments()
            R.id.iv_adjust_confirm -> confirmAdjustments()
        }
    }

    fun prepareState() {
    }

    /**
     * Brightness becomes the current type, matching the list item that onHiddenChanged highlights.
     */
    fun resetSelection() {
        prepareState()
        selectedType = adjustmentBrightness
    }

    /**
     * Both the stored values and every filter parameter are set to 0f, the same value the sliders
     * start from, so the preview and the restored slider positions agree. Each show call
     * overwrites the same seek bar, so only the last one, white balance at -50..50 and 0, stays
     * visible; that range matches brightness, which selectedType now points to. The render request
     * comes before the host is told about the cancel.
     */
    fun cancelAdjustments() {
        selectedType = adjustmentBrightness

        brightnessValue = 0f
        contrastValue = 0f
        whiteBalanceValue = 0f
        saturationValue = 0f
        shadowValue = 0f
        highlightValue = 0f
        hueValue = 0f
        vignetteValue = 0f
        sharpenValue = 0f
        hazeValue = 0f

        glBrightnessFilter.setBrightness(0f)
        glContrastFilter.setContrast(0f)
        glWhiteBalanceFilter.setWhiteBalance(0f)
        glSaturationFilter.setSaturation(0f)
        glShadowFilter.setShadow(0f)
        glHighlightFilter.setHighlight(0f)
        glHueFilter.setHue(0f)
        glVignetteFilter.setVignette(0f)
        glSharpenFilter.setSharpness(0f)
        glHazeFilter.setHaze(0f)

        showSharpenSeekBar()
        showBrightnessSeekBar()
        showContrastSeekBar()
        showHazeSeekBar()
        showHighlightSeekBar()
        showHueSeekBar()
        showSaturationSeekBar()
        showShadowSeekBar()
        showVignetteSeekBar()
        showWhiteBalanceSeekBar()

        playerView?.requestRender()

        listener!!.onAdjustCancelled()
    }

    /**
     * Leaves the filter values and stored slider values as they are, so the adjustments stay on
     * the player. It only resets the current type and notifies the host.
     */
    fun confirmAdjustments() {
        selectedType = adjustmentBrightness
        listener!!.onAdjustConfirmed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host gets onAdjustCancelled after all values and filters have been set to 0 and a render
     * has been requested, and onAdjustConfirmed with the filters unchanged.
     */
    interface OnAdjustListener {
        fun onAdjustConfirmed()
        fun onAdjustCancelled()
    }

    val TAG = "AdjustmentFragment"


}
