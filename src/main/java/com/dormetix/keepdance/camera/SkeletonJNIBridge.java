/*
 * Wraps the skeleton_jni_bridge native library to run pose detection on YUV 4:2:0 frames held in
 * direct ByteBuffers. The static initializer tries to load the library once. Every public entry
 * point checks the loaded flag first and returns an error value instead of calling native code if
 * loading failed. Synchronous detection returns a DetectionResult, while asynchronous detection
 * returns an int code at once and hands results to a DetectionCallback. setProcessorMode,
 * isSupported and release return false or do nothing when the library is absent.
 */
package com.dormetix.keepdance.camera;

import android.util.Log;

import java.nio.ByteBuffer;

public final class SkeletonJNIBridge {
    private static final String TAG = "SkeletonJNIBridge";
    /**
     * Written only inside loadNativeLibrary; volatile so readers on other threads see the final
     * value without taking the lock.
     */
    private static volatile boolean sLibraryLoaded = false;
    /**
     * Set in the finally block, so it becomes true whether loading succeeded or failed, and
     * loading is never retried.
     */
    private static volatile boolean sTriedLoad = false; // 标记是否已尝试加载，避免重复尝试

    private SkeletonJNIBridge() {

    }

    /**
     * Holds either a pose JSON string or an error message, never both, because each constructor
     * sets one and leaves the other null.
     */
    public static class DetectionResult {

        public final int resultCode;

        public final String posesJson;

        public final String errorMessage;
        
        public DetectionResult(int resultCode, String posesJson) {
            this.resultCode = resultCode;
            this.posesJson = posesJson;
            this.errorMessage = null;
        }

        /**
         * The boolean only selects this overload over the two-argument one; its value is never
         * read.
         */
        public DetectionResult(int resultCode, String errorMessage, boolean isError) {
            this.resultCode = resultCode;
            this.posesJson = null;
            this.errorMessage = errorMessage;
        }

        /**
         * A zero code alone is not enough; a result with code 0 but null JSON still counts as
         * failure.
         */
        public boolean isSuccess() {
            return resultCode == 0 && posesJson != null;
        }

        public String getErrorDescription() {
            if (isSuccess()) {
                return null;
            }
            // With no stored message it builds a generic text containing the code; for example,
            // code 5 with null JSON yields a message ending in "(code: 5)".
            return errorMessage != null ? errorMessage : "未知错误 (code: " + resultCode + ")";
        }
        
        @Override
        public String toString() {
            // The JSON is cut to at most its first 100 characters, and "..." is appended even when
            // nothing was cut.
            return "DetectionResult{" +
                    "resultCode=" + resultCode +
                    ", posesJson='" + (posesJson != null ? posesJson.substring(0, Math.min(100, posesJson.length())) + "..." : "null") + '\'' +
                    ", errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }

    /**
     * Receives the outcome of detectYUV420Async; the Java side only checks that it is non-null
     * before passing it to native code.
     */
    public interface DetectionCallback {
        
        void onDetectionResult(int resultCode, String posesJson);

        void onDetectionError(String errorMessage);
    }

    private static native DetectionResult nativeDetectYUV420(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride,
            int width, int height, int uvPixelStride,
            int processorMode, float poseScore
    );

    private static native boolean nativeSetProcessorMode(int mode);

    private static native boolean nativeIsSupported();

    public static DetectionResult detectYUV420(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride,
            int width, int height, int uvPixelStride,
            int processorMode, float poseScore
    ) {
        // Checks run in a fixed order: a missing library gives -1, then any non-direct plane gives
        // -2. Native code is reached only when both checks pass.
        if (!sLibraryLoaded) {
            return new DetectionResult(-1, "JNI桥接库未加载", true);
        }

        if (!yBuffer.isDirect() || !uBuffer.isDirect() || !vBuffer.isDirect()) {
            return new DetectionResult(-2, "ByteBuffer必须是DirectByteBuffer", true);
        }

        // Exceptions thrown by the native call become code -3 carrying the exception message;
        // Errors are not caught here.
        try {
            return nativeDetectYUV420(
                    yBuffer, yRowStride,
                    uBuffer, uRowStride,
                    vBuffer, vRowStride,
                    width, height, uvPixelStride,
                    processorMode, poseScore
            );
        } catch (Exception e) {
            Log.e(TAG, "同步检测调用异常", e);
            return new DetectionResult(-3, "检测调用异常: " + e.getMessage(), true);
        }
    }

    public static boolean setProcessorMode(int mode) {
        if (!sLibraryLoaded) {
            Log.w(TAG, "setProcessorMode调用失败：JNI桥接库未加载");
            return false;
        }

        // Only modes 0, 1 and 2 are accepted; any other value returns false without reaching
        // native code.
        if (mode < 0 || mode > 2) {
            Log.w(TAG, "setProcessorMode调用失败：无效的模式值 " + mode);
            return false;
        }

        try {
            return nativeSetProcessorMode(mode);
        } catch (Exception e) {
            Log.e(TAG, "设置处理器模式时发生异常", e);
            return false;
        }
    }

    public static boolean isSupported() {
        if (!sLibraryLoaded) {
            return false;
        }
        // An UnsatisfiedLinkError here means the library loaded but this symbol did not link; it
        // is reported as unsupported.
        try {
            return nativeIsSupported();
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "nativeIsSupported调用失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once loading has been tried, and
     * the second read inside the lock stops a racing thread from loading twice.
     */
    private static void loadNativeLibrary() {
        if (sTriedLoad) {
            return;
        }

        synchronized (SkeletonJNIBridge.class) {
            if (sTriedLoad) {
                return;
            }
            
            try {
                System.loadLibrary("skeleton_jni_bridge");
                sLibraryLoaded = true;
                Log.i(TAG, "JNI桥接库加载成功: skeleton_jni_bridge");
            } catch (Throwable e) {
                // 捕获所有异常（包括Error），防止崩溃
                sLibraryLoaded = false;
                Log.w(TAG, "JNI桥接库加载失败: " + e.getMessage());
            } finally {
                sTriedLoad = true;
            }
        }
    }

    static {
        // Runs at class initialization, so both flags are settled before any static method body
        // can execute.
        loadNativeLibrary();
    }

    private static native void nativeRelease();

    /**
     * Does nothing when the library is absent; an Exception from native code is logged, not
     * rethrown.
     */
    public static void release() {
        if (!sLibraryLoaded) {
            return;
        }
        
        try {
            nativeRelease();
            Log.i(TAG, "JNI桥接资源释放完成");
        } catch (Exception e) {
            Log.e(TAG, "释放JNI桥接资源时发生异常", e);
        }
    }

    private static native int nativeDetectYUV420Async(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride,
            int width, int height, int uvPixelStride,
            int processorMode, float poseScore,
            DetectionCallback callback
    );

    /**
     * Returns -1 for a missing library, -2 for a non-direct buffer, -3 for a null callback and -4
     * when the native call throws an Exception; otherwise it passes the native return value
     * through unchanged.
     */
    public static int detectYUV420Async(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride,
            int width, int height, int uvPixelStride,
            int processorMode, float poseScore,
            DetectionCallback callback
    ) {
        if (!sLibraryLoaded) {
            Log.w(TAG, "detectYUV420Async调用失败：JNI桥接库未加载");
            return -1;
        }

        if (!yBuffer.isDirect() || !uBuffer.isDirect() || !vBuffer.isDirect()) {
            Log.w(TAG, "detectYUV420Async调用失败：ByteBuffer必须是DirectByteBuffer");
            return -2;
        }

        if (callback == null) {
            Log.w(TAG, "detectYUV420Async调用失败：callback不能为null");
            return -3;
        }

        try {
            return nativeDetectYUV420Async(
                    yBuffer, yRowStride,
                    uBuffer, uRowStride,
                    vBuffer, vRowStride,
                    width, height, uvPixelStride,
                    processorMode, poseScore,
                    callback
            );
        } catch (Exception e) {
            Log.e(TAG, "异步检测调用异常", e);
            return -4;
        }
    }
}
