/*
 * Wraps android.util.Log under the tag "UnityLog". logd and loge are gated by ENABLE_LOG, while
 * logi always logs; logd also writes at info level.
 */
package com.dormetix.utils;

import android.util.Log;

public class UnityLog {

    private static final String TAG = "UnityLog";

    private static final boolean ENABLE_LOG = true;


    public static void logi(String msg) {
        Log.i(TAG, msg);
    }


    public static void logd(String msg) {
        if (ENABLE_LOG) {
            Log.i(TAG, msg);
        }
    }

    public static void loge(String msg) {
        if (ENABLE_LOG) {
            Log.e(TAG, msg);
        }
    }

}
