package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's analytics agent: the analytics service can't be reached here, so each
 * event is recorded in the log.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId, String label) {
        // Only logs; nothing is sent to Umeng.
        Log.i(TAG, "onEvent " + eventId + " " + label);
    }
}
