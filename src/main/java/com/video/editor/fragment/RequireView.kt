package com.video.editor.fragment

import android.support.v4.app.Fragment
import android.view.View

/**
 * The panels of this package call Fragment.requireView(), which support-fragment 28 lacks: the
 * view onCreateView returned, or IllegalStateException before that.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
