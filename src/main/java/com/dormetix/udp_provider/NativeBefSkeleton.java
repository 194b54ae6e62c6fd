package com.dormetix.udp_provider;

/**
 * Class initialization loads native-lib-kw, so a missing library fails on first use.
 */
public class NativeBefSkeleton {
    // Loads the 'native-lib-kw' library when the class is first used.
    static {
        System.loadLibrary("native-lib-kw");
    }

    public static native void setSkeleton(int w,int h,int rotate,int joint_size,float[] joints);
}
