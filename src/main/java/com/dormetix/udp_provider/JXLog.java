/*
 * Writes info and error lines to the Android log under one tag, prefixing each with an arrow, and
 * forwards the same prefixed text to an optional static handler for each level.
 */
package com.dormetix.udp_provider;

import android.util.Log;

public class JXLog {

    private static final String TAG = "MyLog";

    private static final boolean ENABLE_LOG = true;

    /**
     * Each level holds at most one handler, and registering again replaces it. Passing null stops
     * forwarding, and the handler runs on whichever thread logged.
     */
    private static JXUDPGameLogHandler onLogi = null;
    private static JXUDPGameLogHandler onLoge = null;

    public interface JXUDPGameLogHandler {
        void onLog(String msg);
    }

    public static void logi(String msg) {
        if (ENABLE_LOG) {
            Log.i(TAG, "----> " + msg);
            if (onLogi != null) {
                onLogi.onLog("----> " + msg);
            }
        }
    }

    public static void loge(String msg) {
        if (ENABLE_LOG) {
            Log.e(TAG, "----> " + msg);
            if (onLoge != null) {
                onLoge.onLog("----> " + msg);
            }
        }
    }

    public static void onLogi(JXUDPGameLogHandler onLog) {
        JXLog.onLogi = onLog;
    }

    public static void onLoge(JXUDPGameLogHandler onLog) {
        JXLog.onLoge = onLog;
    }
}
