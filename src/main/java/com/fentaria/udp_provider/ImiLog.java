/*
 * Logs info and error messages under one fixed tag, each prefixed with an arrow, and only while
 * the switch constant is on.
 */
package com.fentaria.udp_provider;

import android.util.Log;

public class ImiLog {

    private static final String TAG = "MyLog";

    private static final boolean ENABLE_LOG = true;

    public static void logi(String msg) {
        if (ENABLE_LOG) {
            Log.i(TAG, "----> " + msg);
        }
    }

    public static void loge(String msg) {
        if (ENABLE_LOG) {
            Log.e(TAG, "----> " + msg);
        }
    }
}
