// Plain stand-in for the native library skeleton_jni_bridge (no .so ships), as a Robolectric shadow of
// SkeletonJNIBridge: the device counts as supported, and detection runs and finds no pose.
package com.dormetix.keepdance.camera;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SkeletonJNIBridge.class)
public class ShadowSkeletonJNIBridge {
    /** What nativeIsSupported answers; only a test's own call sets it otherwise. */
    public static boolean supported = true;

    @Implementation
    protected static SkeletonJNIBridge.DetectionResult nativeDetectYUV420(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride,
            int width, int height, int uvPixelStride,
            int processorMode, float poseScore) {
        return new SkeletonJNIBridge.DetectionResult(0, "[]");
    }

    @Implementation
    protected static int nativeDetectYUV420Async(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride,
            int width, int height, int uvPixelStride,
            int processorMode, float poseScore,
            SkeletonJNIBridge.DetectionCallback callback) {
        callback.onDetectionResult(0, "[]");
        return 0;
    }

    @Implementation
    protected static boolean nativeSetProcessorMode(int mode) {
        return true;
    }

    @Implementation
    protected static boolean nativeIsSupported() {
        return supported;
    }

    @Implementation
    protected static void nativeRelease() {
    }
}
