package com.video.editor.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/** A short buzz of the device, as feedback on a long press. */
public class VibratorUtil {

    public static void vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }
}
