/*
 * Shows a tabbed pager of sticker pages and passes the chosen sticker bitmaps to
 * VideoEditActivity.addSticker. onActivityCreated must first build the seven child pages, then
 * wire the confirm and cancel buttons, then create the adapter from that page list and add one tab
 * per page. Confirm, cancel, and the clip range and position callbacks from StickerClipContainer
 * all go to the host activity, which must implement OnStickerClipSelectionChangeListener. A string
 * mode switches between pick and trim. Hiding the fragment or cancelling returns it to pick, and
 * showing it enters trim only when pendingTrimMode is set.
 */
package com.video.editor.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.base.common.utils.PackageCheckUtils
import com.blankj.utilcode.util.AppUtils
import com.video.editor.StickerClipContainer
import com.video.editor.VideoEditActivity
import com.video.editor.adapter.StickerPagerAdapter
import com.video.editor.coom.R
import com.video.editor.view.SlidingTabLayout
import java.io.File

class StickerFragment : Fragment(), StickerClipContainer.Callback {


    /**
     * Implemented by the host activity; onAttach casts the context to this type.
     */
    interface OnStickerClipSelectionChangeListener {
        fun onClipRangeChanged(start: Long, end: Long, isDragging: Boolean)
        fun onClipPositionChanged(position: Long, isDragging: Boolean)
        fun onCancelled()
        fun onConfirmed(cancel: Boolean)
    }

    private val tabCount: Int = 5
    /**
     * Filled in tab order by addTabFragments and handed to the adapter in initPager, so position i
     * in this list is page i of the pager.
     */
    private val pageFragments: ArrayList<Fragment> = ArrayList<Fragment>()

    private var listener: OnStickerClipSelectionChangeListener? = null
    private var context: Context? = null
    /**
     * When true, the next time the fragment is shown it switches to trim mode and then clears this
     * flag.
     */
    private var pendingTrimMode = false


    private var rootView: View? = null

    private lateinit var pagerAdapter: StickerPagerAdapter

    private val addStickerAction:String = "RECEIVER_ADD_STICKER"

    /**
     * Indexed by page position in initPager, so only entries 0, 1, 5 and 6 are read. Pages 2 to 4
     * show a title instead of an icon.
     */
    private var tabIcons = arrayOf(
            R.drawable.static1_tab, R.drawable.static2_tab,
            R.drawable.dyn1_tab,
            R.drawable.dyn2_tab,
            R.drawable.dyn3_tab,
            R.drawable.static3_tab,
            R.drawable.static4_tab
    )

    /**
     * Read as tabTitles[i - 2] for pages 2 to 4, so page 3 takes the second entry.
     */
    private var tabTitles = arrayOf(
            "dynamicsticker" + File.separator + "dyn1" + File.separator + "aniemoji01_13",
            "dynamicsticker" + File.separator + "dyn_title2",
            "dynamicsticker" + File.separator + "dyn_title1"
    )

    private val logTag = this::class.java.name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_sticker_layout, container, false)
        return rootView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.context = context
        // Throws if the host does not implement the listener. Later calls use listener!! and rely
        // on this assignment having succeeded.
        this.listener = context as OnStickerClipSelectionChangeListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addTabFragments()
        bindConfirmCancel()
        initPager()
    }

    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (bitmapList != null) {
                bitmapList.add(msg.arg1, msg.obj as Bitmap)
            }
        }
    }
    private var bitmapList: MutableList<Bitmap> = ArrayList<Bitmap>()

    companion object {
        // setMode compares modes as strings, so only these two values have any effect.
        private var pickMode = "PICK_STICKER"
        private var trimMode = "TRIM_STICKER"
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(logTag, "hidden = " + hidden.toString())
        if (!hidden) {
            if (pendingTrimMode) {
                setMode(trimMode)
                pendingTrimMode = false
            }

        } else {
            // Hiding always returns to pick mode, so a later show starts in pick mode unless
            // pendingTrimMode has been set.
            setMode(pickMode)
        }
    }


    fun initPager() {
        // Requires addTabFragments to have run first, because the adapter takes the page list as
        // it is at this moment.
        pagerAdapter = StickerPagerAdapter(childFragmentManager, pageFragments)
        view!!.findViewById<ViewPager>(R.id.vp).adapter = pagerAdapter

        view!!.findViewById<SlidingTabLayout>(R.id.sliding_tab_layout)
                .setViewPager(view!!.findViewById<ViewPager>(R.id.vp))
        view!!.findViewById<SlidingTabLayout>(R.id.sliding_tab_layout).currentTab = 0
        // Each page gets one tab at its own index: pages 2 to 4 get a title from tabTitles and the
        // rest get an icon from tabIcons. With seven pages this adds tabs 0 to 6.
        for (i in 0..pageFragments.size - 1) {
            if ((i >= 2) && (i <= 4)) {
                view!!.findViewById<SlidingTabLayout>(R.id.sliding_tab_layout)
                        .addTab(i, tabTitles[i - 2])
            } else {
                view!!.findViewById<SlidingTabLayout>(R.id.sliding_tab_layout)
                        .addTab(i, tabIcons[i])            // tab icons
            }


        }
    }


    fun addTabFragments() {
        // Page order is fixed: indexes 0 to 2 are local sticker pages and 3 to 6 are network
        // pages. initPager maps tabs by this position. Pages the system restored (under the
        // pager's tags) are kept and get their listener again.
        for (i in 0..2) {
            // A restored page found under the tag is reused instead of a duplicate being created.
            // The cast fails if a fragment of another type is stored under that tag.
            val fragment: StickerPagerFragment = childFragmentManager.findFragmentByTag("android:switcher:" + R.id.vp + ":" + i) as StickerPagerFragment? ?: StickerPagerFragment.newInstance(i)
            fragment.setClickListener(
                    object : StickerPagerFragment.OnStickerListItemClickListener {
                        override fun onItemClick(bitmaps: MutableList<Bitmap>, isGif: Boolean) {
                            // The bitmaps reach the activity only when the package check passes;
                            // otherwise the tap does nothing.
                            if (PackageCheckUtils.isPackageValid(AppUtils.getAppPackageName())) {
                                deliverBitmaps(bitmaps, isGif)
                            }
                        }
                    })
            pageFragments.add(fragment)
        }
        for (i in 3..6) {
            val netFragment: NetStickerPagerFragment = childFragmentManager.findFragmentByTag("android:switcher:" + R.id.vp + ":" + i) as NetStickerPagerFragment? ?: NetStickerPagerFragment.newInstance(i)
            netFragment.setClickListener(
                    object : NetStickerPagerFragment.OnStickerListItemClickListener {
                        override fun onItemClick(bitmaps: List<Bitmap>, isGif: Boolean) {
                            if (PackageCheckUtils.isPackageValid(AppUtils.getAppPackageName())) {
                                deliverBitmaps(bitmaps, isGif)
                            }
                        }
                    })
            pageFragments.add(netFragment)
        }
    }

    fun bindConfirmCancel() {
        view!!.findViewById<ImageView>(R.id.iv_sticker_confirm).setOnClickListener {
            // Sends false as the cancel flag. The listener is taken as non-null because onAttach
            // set it.
            listener!!.onConfirmed(false)
        }

        view!!.findViewById<ImageView>(R.id.iv_sticker_cancel).setOnClickListener {
            onCancelClicked()
        }
    }

    fun onCancelClicked() {
        // The mode is reset to pick before the host is notified, so the fragment's state is
        // already settled when the host reacts.
        setMode(pickMode)
        listener!!.onCancelled()
    }

    fun setMode(targetMode: String) {
        // Pick mode only records the mode. Trim mode also sets the confirm button's icon, which
        // pick mode does not change back. Any other string is ignored.
        if (targetMode == pickMode) {
            this.targetMode = pickMode
        } else if (targetMode == trimMode) {
            this.targetMode = trimMode
            view!!.findViewById<ImageView>(R.id.iv_sticker_confirm).setImageResource(R.drawable.confirm)
        }
    }


    private var initialized: Boolean = true

    private var currentMode: String = pickMode
    private var targetMode: String = pickMode


    override fun onStart() {
        super.onStart()
    }


    /**
     * The clip index from StickerClipContainer is dropped; the host receives only the start and
     * end values as they were given.
     */
    override fun onClipRangeChanged(index: Int, start: Long, end: Long, isDragging: Boolean) {
        if (listener != null) {
            listener!!.onClipRangeChanged(start, end, isDragging)
        }
    }

    override fun onClipPositionChanged(position: Long, isDragging: Boolean) {
        if (listener != null) {
            listener!!.onClipPositionChanged(position, isDragging)
        }
    }

    fun deliverBitmaps(bitmaps: List<Bitmap>, isGif: Boolean) {
        // Nothing happens when the host is not a VideoEditActivity. The context used here is the
        // one stored in onAttach.
        if (this.context is VideoEditActivity) {
            (this.context as VideoEditActivity).addSticker(bitmaps, isGif)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
