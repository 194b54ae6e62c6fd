/*
 * Thin static wrapper over the skeleton native library. Create, SetTargetNum and CheckLicense
 * forward to native methods, log the returned int code and return it unchanged, while Destroy
 * forwards with no result. Only CheckLicense passes its Context to native code; the other methods
 * ignore it.
 */
package com.dormetix.skeleton;

import android.content.Context;
import android.util.Log;

public class SkeletonTool {

    public static int Create(Context context, String moduleAssetsPath) {
        int code = nativeCreate(moduleAssetsPath);
        Log.i("MyLog", "Create " + code);
        return code;
    }

    public static void Destroy(Context context) {
        nativeDestroy();
    }

    public static int SetTargetNum(Context context, int numLimit) {
        int code = nativeSetTargetNum(numLimit);
        Log.i("MyLog", "SetTargetNum " + code);
        return code;
    }

    public static int CheckLicense(Context context, String licensePath) {
        int code = nativeCheckLicense(context, licensePath);
        Log.i("MyLog", "CheckLicense " + code);
        return code;
    }

    private static native int nativeCreate(String assetsPath);

    private static native void nativeDestroy();

    private static native int nativeSetTargetNum(int max_num);

    private static native int nativeCheckLicense(Context context, String licensePath);

    static {
        // A failed load is only logged, so later calls to the native methods throw
        // UnsatisfiedLinkError instead of failing here.
        try {
            System.loadLibrary("skeleton");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("MyLog", e.getMessage());
        }
    }
}
