package com.video.editor.fragment

import android.support.v4.app.Fragment
import com.video.editor.audio.AudioInfo

/**
 * TEMPORARY: stands for AudioTrimFragment.java while that file stays in pom.xml's excludes (it
 * needs ClipContainer, CutContainer, VideoSplitRangeBar and LongToTimeUtils of the clip issue).
 * Only the members the music panel and the editor use, so they build now. Delete this file when
 * AudioTrimFragment.java joins the build.
 */
open class AudioTrimFragment : Fragment() {
    private var audioInfo: AudioInfo? = null
    private var selectionListener: OnSelectionChangeListener? = null

    fun setAudioInfo(info: AudioInfo) {
        audioInfo = info
    }

    fun setSelectionChangeListener(listener: OnSelectionChangeListener) {
        selectionListener = listener
    }

    interface OnSelectionChangeListener {
        fun onRangeConfirmed(startMillSec: Long, endMillSec: Long)
    }
}
