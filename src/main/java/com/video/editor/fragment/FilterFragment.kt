/*
 * Builds a filter picker panel from a title, an option list and a preselected index, which are
 * packed into the fragment's arguments by newInstance and read back in onCreate. When the view is
 * created, one row is inflated into ll_container for each option, and the row at the selection
 * index shows its circle. Tapping a row moves the single visible circle to that row, keeps the
 * index in selection, saves it under "filter_selection" and then passes the index and option to
 * callback. The cancel and confirm buttons forward to mEditListener, but only after
 * setEditListener has been called.
 */
package com.video.editor.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.video.editor.R
import com.video.editor.ext.saveInt
import com.video.editor.view.BottomDialogFragment

import java.io.Serializable

class FilterFragment : Fragment() {
    private var type: Int = 0
    /**
     * This is lateinit and may never be set, so both button handlers check isInitialized first;
     * with no listener, cancel and confirm do nothing.
     */
    lateinit var mEditListener: OnFilterEditListener
    // 含参工厂方法，用于传递参数
    companion object {
        /**
         * The keys written here must match the ones onCreate reads. optionList must be a
         * Serializable List implementation such as ArrayList, otherwise the cast throws
         * ClassCastException.
         */
        fun newInstance(type: Int, selection: Int, title: String, optionList: List<BottomDialogFragment.Option>): FilterFragment {
            val fragment = FilterFragment()
            val args = Bundle()

            args.putInt("type", type)
            args.putInt("selection", selection)
            args.putString("title", title)
            args.putSerializable("options", optionList as Serializable) // 将optionList转换为Serializable类型
            fragment.arguments = args
            return fragment
        }
    }
    private var selection: Int = 0
    private var title: String? = null
    private var options: List<BottomDialogFragment.Option> = arrayListOf()
    private var screenRatio = 0.0f
    private var context: Context? = null
    /**
     * Only setCallback can assign this. When it is null, a tap still moves the circle and saves
     * the index, but nobody is told.
     */
    var callback: ((Int, BottomDialogFragment.Option) -> Unit)? = null
        private set

    fun setCallback(callback: (Int, BottomDialogFragment.Option) -> Unit) {
        this.callback = callback
    }

    fun setEditListener(listener: OnFilterEditListener) {
        this.mEditListener = listener
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, for example when the fragment is built without newInstance, the
        // defaults stay in place: selection 0, a null title and an empty option list, so no rows
        // are built.
        arguments?.run {
            type = getInt("type")
            selection = getInt("selection")
            title = getString("title")
            options = getSerializable("options") as List<BottomDialogFragment.Option>
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        screenRatio = resources.displayMetrics.heightPixels * 1.0f / resources.displayMetrics.widthPixels
        return inflater.inflate(com.video.editor.coom.R.layout.fragment_filter_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        requireView().findViewById<TextView>(R.id.tv_operate_title).text = title
        // Rows are added in list order, so child i of ll_container is the row for option i; the
        // click handler depends on this.
        options.forEachIndexed { index, option ->
            val optionView = LayoutInflater.from(requireContext()).inflate(com.video.editor.coom.R.layout.item_record_beauty, null)
            optionView.findViewById<ImageView>(R.id.iv_beauty_image).setImageResource(option.iconResId)
            optionView.findViewById<TextView>(R.id.tv_beauty_text).text = option.optionName

            // The purchase flag is read, but the prime badge stays disabled
            PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("is_one_time_pay", false)
            if (false && index > 0 && index < 7) {
                optionView.findViewById<ImageView>(R.id.iv_prime).visibility = View.VISIBLE
            }

            optionView.tag = option
            // This writes back into the caller's Option objects, so a tapped row can find its
            // position from its tag alone.
            option.index = index
            requireView().findViewById<LinearLayout>(R.id.ll_container).addView(optionView)
            // A selection outside 0 until options.size marks no row.
            if (index == selection) optionView.findViewById<ImageView>(R.id.iv_beauty_circle).visibility = View.VISIBLE
            optionView.setOnClickListener(optionClickListener)
        }

        requireView().findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            if (::mEditListener.isInitialized) {
                mEditListener.onCancelClicked()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_confirm).setOnClickListener {
            if (::mEditListener.isInitialized) {
                mEditListener.onConfirmClicked()
            }

        }
    }

    /**
     * lazy makes a single listener on first use, and every row shares it. The listener works out
     * which row was tapped from the clicked view's tag, not from a captured index.
     */
    private val optionClickListener by lazy {
        View.OnClickListener {
            it?.run {
                findViewById<ImageView>(R.id.iv_beauty_circle).visibility = View.VISIBLE
                val option = tag as BottomDialogFragment.Option
                val index = option.index
                // Kept for a view made again, which marks the selection.
                this@FilterFragment.selection = index
                // Inside run, this is the clicked View, so this.context is that view's Context and
                // not the fragment's field.
                saveInt(this.context, "filter_selection", index)
                val container = requireView().findViewById<LinearLayout>(R.id.ll_container)
                // All circles are reset so only one stays visible. For example, with three rows
                // and a tap on index 2, children 0 and 1 become INVISIBLE and child 2 becomes
                // VISIBLE.
                for (i in 0 until container.childCount) {
                    // 只显示被选中项的选中圆圈
                    val view = container.getChildAt(i)
                    val circle: ImageView = view.findViewById(R.id.iv_beauty_circle)
                    if (i == index) {
                        circle.visibility = View.VISIBLE
                    } else {
                        circle.visibility = View.INVISIBLE
                    }
                }
                // The host is notified only after the circle, selection and saved preference
                // already reflect the tap.
                callback?.let { it(index, option) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnFilterEditListener {
        fun onCancelClicked()
        fun onConfirmClicked()
    }
}
