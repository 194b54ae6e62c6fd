// Stand-in for the native library "skeletonEffect" (not shipped), as a Robolectric shadow of
// CheckLicense. Its licence check refuses, always: -1, the failure CheckLicense.CreateSkeleton reads.
package com.zq.skeletonlicense;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CheckLicense.class)
public class ShadowCheckLicense {

    @Implementation
    protected static int createSkeleton(Context context, String configPath, String fileName) {
        return -1;
    }
}
