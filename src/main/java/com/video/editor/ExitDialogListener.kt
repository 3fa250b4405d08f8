/*
 * On a dialog button press, sends analytics events for the time between the activity's last play
 * and now, then finishes that activity. The activity is held weakly, so if it has already been
 * collected the press does nothing.
 */
package com.video.editor

import android.content.DialogInterface
import android.util.Log
import com.umeng.analytics.MobclickAgent
import java.lang.ref.WeakReference

class ExitDialogListener(private val activityRef: WeakReference<VideoEditActivity>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activityRef.get()?.let {
            MobclickAgent.onEvent(it, "new_discard_min ", "")
            it.lastSeekTime = System.currentTimeMillis()
            // Integer division gives whole minutes, e.g. 125,000 ms becomes 2; any offset above 10
            // is reported as the single bucket ">10".
            val off = (it.lastSeekTime - it.lastPlayedTime) / (60 * 1000)
            if (off <= 10) {
                Log.d("VideoEditActivity", "time offset1 = $off")
                MobclickAgent.onEvent(it, "new_discard_min ", off.toString())
            } else {
                Log.d("VideoEditActivity", "time offset2 = $off")
                MobclickAgent.onEvent(it, "new_discard_min ", ">10")
            }
            Log.d("VideoEditActivity", "time offset = ${it.lastSeekTime - it.lastPlayedTime}")

            it.finish()
        }
    }
}
