// Stand-in for the native library "imiextend.jni" (not shipped), as a Robolectric shadow of ImiNatives.
// It takes the calorie parts it knows; it has no body model to read keypoints with, so a calculation
// fails and leaves the result as it was, as the library does on input it cannot use.
package com.drarelio.api.imiextend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImiNatives.class)
public class ShadowImiNatives {
    static final int FAILED = -1;

    @Implementation
    protected static int imiCalculateCalorie(ImiExtendVector4f[] keypoints, int[] depthMapSize, float dt,
                                             ImiCalorieResult result) {
        return FAILED;
    }

    @Implementation
    protected static int imiSetCalorieType(int type, boolean enable) {
        for (ImiCalorieType known : ImiCalorieType.values()) {
            if (known.toNative() == type) {
                return 0;
            }
        }
        return FAILED;
    }
}
