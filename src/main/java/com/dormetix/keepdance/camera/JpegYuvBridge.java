package com.dormetix.keepdance.camera;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * JPEG到YUV解码器JNI桥接
 * 
 * 功能：
 *   - 使用libjpeg-turbo进行YUV解码（SIMD优化）
 *   - 直接输出YUV三平面数据
 * 
 * 使用方式：
 *   // 检查是否支持
 *   if (JpegYuvBridge.isReady()) {
 *       JpegYuvBridge.decodeJpegToYuv(jpegBytes, yBuffer, yRowStride,
 *           uBuffer, uRowStride, vBuffer, vRowStride, width, height);
 *   }
 */
public abstract class JpegYuvBridge {
    private static final String TAG = "JpegYuvBridge";
    
    /**
     * Both flags are written only by the static initializer below; volatile makes the result of
     * that one load visible to any thread.
     */
    public static volatile boolean libraryLoaded = false;
    public static volatile boolean nativeSupported = false;
    
    static {
        try {
            // The supported check runs only after the library has loaded, because calling a native
            // method before that throws UnsatisfiedLinkError.
            System.loadLibrary("jpeg_yuv_bridge");
            libraryLoaded = true;
            
            // 检查native库是否支持当前设备
            nativeSupported = nativeIsSupported();
            
            if (nativeSupported) {
                Log.i(TAG, "✅ libjpeg-turbo加载成功，SIMD优化（ARM NEON）已启用");
            } else {
                Log.w(TAG, "⚠️ libjpeg-turbo不支持当前设备，将使用Java回退路径");
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "❌ libjpeg-turbo加载失败，将使用Java回退路径", e);
            // Both flags are reset so that isReady() reports false and callers take the Java path
            // whether loading or the support check failed.
            libraryLoaded = false;
            nativeSupported = false;
        }
    }
    
    /**
     * 检查native库是否已加载且支持当前设备
     * 
     * @return true表示可用，false表示应使用Java回退路径
     */
    public static boolean isReady() {
        // Both must hold. A loaded library on an unsupported device still returns false here.
        return libraryLoaded && nativeSupported;
    }
    
    /**
     * JPEG到YUV解码（libjpeg-turbo SIMD优化）
     * 
     * 直接输出YUV三平面数据。
     * 
     * @param jpegBytes JPEG压缩数据（完整的JPEG文件）
     * @param yBuffer   Y平面输出缓冲区（DirectByteBuffer）
     * @param yStride   Y平面stride
     * @param uBuffer   U/Cb平面输出缓冲区（DirectByteBuffer）
     * @param uStride   U平面stride
     * @param vBuffer   V/Cr平面输出缓冲区（DirectByteBuffer）
     * @param vStride   V平面stride
     * @param width     图像宽度
     * @param height    图像高度
     * @return true表示解码成功，false表示失败
     */
    public static native boolean decodeJpegToYuv(
        byte[] jpegBytes,
        ByteBuffer yBuffer, int yStride,
        ByteBuffer uBuffer, int uStride,
        ByteBuffer vBuffer, int vStride,
        int width, int height
    );
    
    /**
     * 检查当前设备是否支持libjpeg-turbo
     * 
     * @return true表示支持，false表示不支持
     */
    private static native boolean nativeIsSupported();
}
