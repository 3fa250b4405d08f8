/*
 * Stand-in for the view properties that Kotlin's Gradle-only Android Extensions plugin generated
 * for the layout fragmeng_background2_layout: only the ids BackgroundFragment2 uses, each found
 * in the fragment's view.
 */
package kotlinx.android.synthetic.main.fragmeng_background2_layout

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.video.editor.coom.R

val Fragment.rv_background: RecyclerView
    get() = view!!.findViewById(R.id.rv_background)

val Fragment.iv_bubbletext_confirm: View
    get() = view!!.findViewById(R.id.iv_bubbletext_confirm)
