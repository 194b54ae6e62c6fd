// Stand-in for Umeng's analytics configuration (a host service, not served).
// It keeps what it is given and reports nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static String appKey;
    public static String channel;
    private static boolean logEnabled;

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        if (logEnabled) Log.i("UMConfigure", "preInit " + appKey + " " + channel);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
