// Stand-in for Huawei APM's activity and application monitoring hooks (a host service, not served).
// Monitoring only: every hook does nothing.
package com.huawei.agconnect.apms.instrument;

import android.content.Context;

public class AppInstrumentation {
    public static void attachBaseContextBegin(Context context) {}
    public static void attachBaseContextEnd() {}
    public static void applicationCreateBegin(Context context) {}
    public static void applicationCreateEnd() {}
    public static void onActivityCreateEnd() {}
    public static void onActivityRestartBegin(String name) {}
    public static void onActivityRestartEnd() {}
    public static void onActivityStartBegin(String name) {}
    public static void onActivityStartEnd() {}
    public static void onActivityResumeBegin(String name) {}
    public static void onActivityResumeEnd() {}
}
