/*
 * Declares the native entry points for opening and streaming USB cameras, reading frames, MJPEG
 * conversion, the renderer and skeleton data. The static block loads both libraries when the class
 * is first used, so the controller's constructor call to nativeRenderInit loads them.
 */
package com.dormetix.camera;

import com.dormetix.camera.uvc.JXUvcCamera;

public class JXNativeMethods {

    public static native int nativeOpenCamera(JXUvcCamera uvcCamera);
    public static native int nativeOpenCamera2(JXUvcCamera uvcCamera, int width, int height,int framesPerSec,int skewidth,int skeheight, String format);
    public static native int nativeStartCameraStream(int cameraID, int width, int height, int framesPerSec, int reserved);
    /**
     * Fills the frame through the JXOutArg holder, since a Java method can't return an int code
     * and a frame together.
     */
    public static native int nativeReadNextFrame(int cameraID, long timeoutMS, JXOutArg<JXCameraFrame> frameInfo);
    public static native int nativeStopCameraStream(int cameraID);
    public static native int nativeCloseCamera(int cameraID);

    public static native String nativeGetCameraSupportSize(int usbFd);
    public static native void nativeMjpeg2Rgb(byte[] frameBuf, int srcLen, byte[] bmBuf, int w, int h);

    public static native void nativeRenderInit(Object obj);
    public static native void nativeRenderRelease();
    /**
     * Receives a point array of x,y floats and the number of skeletons in it.
     */
    public static native void setSkeletonDataToNative(int w, int h, int rotation, int num, float[] skeletonPointsArray);

    static {
        // JXCamera is loaded before JXCamera.jni.
        System.loadLibrary("JXCamera");
        System.loadLibrary("JXCamera.jni");
    }

}
