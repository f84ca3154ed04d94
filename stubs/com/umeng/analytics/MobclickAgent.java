// Stand-in for com.umeng.analytics.MobclickAgent (Umeng usage analytics): nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
    }

    /**
     * Umeng saves unsent statistics here; this does nothing.
     */
    public static void onKillProcess(Context context) {
    }
}
