// Stand-in for the native library "effect_proxy" (not shipped), as a Robolectric shadow of MemojiMatch.
// Every step that takes the licence refuses, always; no model can be loaded, so detection has nothing
// to run and fails, as the library does on input it cannot use.
package com.bytedance.labcv.effectsdk;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(MemojiMatch.class)
public class ShadowMemojiMatch {
    static final int FAILED = -1;

    @Implementation
    protected int nativeCreateFaceDetectHandle(Context context, String faceDetectModelPath,
                                               String faceDetectConfigPath, String licenseName) {
        return FAILED;
    }

    @Implementation
    protected int nativeCreateFaceAttrHandle(Context context, String faceAttrModelPath, String licenseName) {
        return FAILED;
    }

    @Implementation
    protected int nativeCreateHandle() {
        // A bare handle needs neither licence nor model.
        return 0;
    }

    @Implementation
    protected int nativeCheckLicense(Context context, String licenseName) {
        return FAILED;
    }

    @Implementation
    protected int nativeLoadModel(int type, String path) {
        return FAILED;
    }

    @Implementation
    protected int nativeDetect(ByteBuffer dst_mask, int format, int width, int height, int stride,
                               int rotate, BefMemojiMatchInfo memoji_match_info) {
        // No model was loaded, so there is nothing to detect with.
        return FAILED;
    }

    @Implementation
    protected void nativeRelease() {
        // Nothing was loaded, so nothing is freed.
    }
}
