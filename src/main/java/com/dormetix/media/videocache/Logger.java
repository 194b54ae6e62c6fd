/*
 * Wraps android.util.Log with a per-instance tag and a level prefix on each message. Every method
 * is gated on enableLog.
 */
package com.dormetix.media.videocache;

import android.util.Log;

public class Logger {
    private  String TAG = "Unity/Proxy";
    /**
     * Starts false and no member here changes it, so as shown these calls write nothing.
     */
    private boolean enableLog = false;

    public Logger(String TAG) {
        this.TAG = TAG;
    }

    /**
     * The args values are not added to the logged text.
     */
    public void info(String message, Object... args) {
        if (enableLog)
            Log.i(TAG,"info: " + message);
    }

    public void warn(String message, Object... args) {
        if (enableLog) {
            Log.w(TAG, "warn: " + message);
        }
    }

    public void error(String message, Object... args) {
        if (enableLog) {
            Log.e(TAG, "error: " + message);
        }
    }

    public void debug(String message, Object... args) {
        if (enableLog) {
            Log.d(TAG, "debug: " + message);
        }
    }
}
