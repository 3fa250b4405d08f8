/*
 * Static pass-throughs that forward an event id, and optionally one value string, to
 * MobclickAgent.onEvent with the caller's context.
 */
package com.camera.function.main.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/** Hands analytics events to Umeng. */
public class MobClickUtil {

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String value) {
        MobclickAgent.onEvent(context, eventId, value);
    }
}
