/*
 * Wraps a native skeleton-creation call: the library loads when the class initializes, and the
 * wrapper logs the native result and returns it.
 */
package com.zq.skeletonlicense;

import android.content.Context;
import android.util.Log;

public class CheckLicense {
    static String TAG = "SkeletonLog:";
    /**
     * 加载本地库
     */
    static {
        System.loadLibrary("skeletonEffect");
    }

    public static native int createSkeleton(Context context, String configPath, String fileName);

    /**
     * 调用本地方法创建骨骼,返回-1表示失败
     *
     */
    public static int CreateSkeleton(Context context, String configPath,String fileName) {
        Log.i(TAG, "java path : " + configPath);
        int result = createSkeleton(context, configPath,  fileName);
        // Only -1 is treated as failure; any other value, even another negative, is logged as
        // success and returned unchanged.
        if(result == -1) {
            Log.e(TAG, "createSkeleton Failed");
        } else {
            Log.i(TAG, "createSkeleton success");
        }
        return result;
    }
}
