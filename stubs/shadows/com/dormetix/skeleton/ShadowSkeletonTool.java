// Stand-in for the native library "skeleton" (not shipped), as a Robolectric shadow of SkeletonTool.
// Its licence check refuses, always; with no licence and no model it can read, the detector is never
// created, so it answers as the library does when it cannot use what it is given.
package com.dormetix.skeleton;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SkeletonTool.class)
public class ShadowSkeletonTool {
    static final int FAILED = -1;

    @Implementation
    protected static int nativeCreate(String assetsPath) {
        // No licence has been granted and no model here can be loaded.
        return FAILED;
    }

    @Implementation
    protected static void nativeDestroy() {
        // Nothing was created, so nothing is freed.
    }

    @Implementation
    protected static int nativeSetTargetNum(int max_num) {
        // There is no detector to set the limit on.
        return FAILED;
    }

    @Implementation
    protected static int nativeCheckLicense(Context context, String licensePath) {
        return FAILED;
    }
}
