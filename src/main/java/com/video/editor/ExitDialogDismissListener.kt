/*
 * Dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.video.editor

import android.content.DialogInterface

object ExitDialogDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
