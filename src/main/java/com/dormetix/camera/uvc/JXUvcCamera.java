/*
 * Wraps a USB video camera driven through JXNativeMethods. openCamera opens the device with the
 * connection's file descriptor and stores the result, and startPreview runs only when that result
 * is 0 and nativeHandle is not -1. startPreview's thread parses the supported sizes from JSON,
 * starts a stream through tryStartStream, then copies each frame into cacheData and a downsampled
 * copy in handleCamData. readCameraData, hasNewData and requestRendering read those buffers from
 * other threads. stopPreview ends and joins that thread and drops both buffers, and closeCamera
 * also closes the native handle and the USB connection. The static helpers read ids, bus number,
 * device number and usbfs path from a UsbDevice.
 */
package com.dormetix.camera.uvc;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dormetix.camera.JXCameraController;
import com.dormetix.camera.JXCameraFrame;
import com.dormetix.camera.JXCameraInterface;
import com.dormetix.camera.JXNativeMethods;
import com.dormetix.camera.JXOutArg;
import com.dormetix.camera.bean.JXCameraFormat;
import com.dormetix.camera.bean.JXFormat;
import com.dormetix.camera.bean.JXSize;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * UVC camera wrapper. A background thread reads RGB frames into cacheData and builds a downsampled
 * copy in handleCamData for skeleton detection. Every copy into or out of these buffers by the
 * reader thread or readCameraData happens while holding the lock on this instance.
 */
public final class JXUvcCamera implements JXCameraInterface {
    private static final String TAG = "JXCamera.Uvc";
    /**
     * Returned by getUSBFSName when the device name gives no usable prefix.
     */
    private static final String DEFAULT_USBFS = "/dev/bus/usb";
    private final UsbDeviceConnection usbDeviceConnection;
    private final Gson gson = new Gson();
    /**
     * -1 means no native camera, and startPreview refuses to run then. No code in this class sets
     * it to another value; openCamera passes this instance to nativeOpenCamera2 and logs the field
     * afterwards.
     */
    public int nativeHandle = -1;
    /**
     * Volatile because the reader thread tests it on every loop pass while stopPreview and
     * closeCamera write it from other threads.
     */
    private volatile boolean shouldRun = false;
    public int framePixelCount = 3;
    /**
     * Full-size RGB frame, allocated on the first frame and reused for every later frame until
     * stopPreview sets it to null.
     */
    private byte[] cacheData;
    /**
     * 当前Camera帧是否有更新
     */
    public boolean frameUpdate = false;
    /**
     * Result of nativeOpenCamera2; 0 means open. It is -1 before opening and after closeCamera.
     */
    private int openDeviceResult = -1;

    /**
     * Size of the last frame read, 0 until the first frame arrives. It is not reset by
     * stopPreview.
     */
    private int frameHeight;
    private int frameWidth;
    /**
     * Size of the downsampled buffer, fixed when handleCamData is allocated.
     */
    private int handleCamHeight;
    private int handleCamWidth;

    // 用于解析骨骼点的数据
    private byte[] handleCamData;
    /**
     * Replaced on every startPreview by the format list parsed from the native JSON.
     */
    private JXCameraFormat cameraFrameModes;
    private Thread newThread;
    /**
     * Passed unchanged to nativeOpenCamera2.
     */
    private final int vid, pid, busnum, devAddr;
    private final String usbfs;

    /**
     * Only stores its arguments; nothing is opened until openCamera.
     */
    public JXUvcCamera(int vid, int pid, int busnum, int devAddr, String usbfs, UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
        this.vid = vid;
        this.pid = pid;
        this.busnum = busnum;
        this.devAddr = devAddr;
        this.usbfs = usbfs;
    }

    @Override
    public void startPreview() {
        // Returns without effect when the device is not open, no native handle exists or a reader
        // thread is already running.
        if (openDeviceResult != 0 || nativeHandle == -1 || shouldRun) return;
        // Set before the thread starts, so a second call made before the thread runs still returns
        // at the check above.
        shouldRun = true;
        newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null JSON result or one without formats leaves ret at -1. The thread then
                // skips the read loop and goes straight to stopping the stream.
                String supportSizes = JXNativeMethods.nativeGetCameraSupportSize(nativeHandle);
                Log.i(TAG, "supportSizes = " + supportSizes);
                cameraFrameModes = gson.fromJson(supportSizes, JXCameraFormat.class);

                int ret = -1;
                if (cameraFrameModes != null && cameraFrameModes.formats != null) {
                    ret = tryStartStream();
                }
                if (ret == 0) {
                    Log.i(TAG, "start stream success");
                    // cnt counts the frames in each one-second window for the fps log; the first
                    // window starts at the first frame that has data.
                    long lastTime = 0;
                    int cnt = 0;
                    // 抽稀步长，只在首次分配抽稀缓冲时确定
                    int step = 1;
                    while (shouldRun) {
                        JXOutArg<JXCameraFrame> image = new JXOutArg<>();
                        // A nonzero result skips the copy and falls through to the 1 ms sleep.
                        if (JXNativeMethods.nativeReadNextFrame(nativeHandle, 25, image) == 0) {
                            // A successful read without data jumps straight to the next read,
                            // skipping the sleep.
                            if (image.mData != null && image.mData.mData != null) {
                                cnt++;
                                if (lastTime == 0) {
                                    lastTime = System.currentTimeMillis();
                                }
                                if (System.currentTimeMillis() - lastTime >= 1000) {
                                    Log.i(TAG, "camera data fps: " + cnt);
                                    lastTime = System.currentTimeMillis();
                                    cnt = 0;
                                }
                                // Holding the lock makes the frame copy and the downsampling one
                                // step as seen by readCameraData.
                                synchronized (JXUvcCamera.this) {
                                    if (cacheData == null) {
                                        // Sized once from the first frame buffer's capacity.
                                        // ByteBuffer.get(byte[]) fills the whole array, so each
                                        // later frame buffer must have at least that many bytes
                                        // remaining.
                                        cacheData = new byte[image.mData.mData.capacity()];
                                        Log.i(TAG, "cacheData.length: " + cacheData.length);
                                    }
                                    image.mData.mData.get(cacheData);
                                    frameWidth = image.mData.mWidth;
                                    frameHeight = image.mData.mHeight;
                                    // Only readCameraData clears this flag.
                                    frameUpdate = true;

                                    // 为骨骼点的计算做图片抽稀--开始
                                    if (handleCamData == null) {
                                        // step is chosen only once, from the first frame: a
                                        // 1920-wide frame gives 4, a 640-wide frame gives 2.
                                        if (frameWidth > 1000) {
                                            step = 4;
                                        } else {
                                            step = 2;
                                        }

                                        // Example: 1920x1080 with step 4 gives 480x270 pixels, and
                                        // 2073600 / 16 * 3 = 388800 bytes, which equals 480 * 270
                                        // * 3. With 640x480 and step 2 the result is 320x240
                                        // pixels, 230400 bytes.
                                        handleCamData = new byte[frameWidth * frameHeight / step / step * 3];
                                        handleCamWidth = frameWidth / step;
                                        handleCamHeight = frameHeight / step;
                                    }

                                    // Example with step 2: output pixel (1, 3) reads the source
                                    // pixel at row 2, column 6, starting at byte (2 * frameWidth +
                                    // 6) * 3.
                                    for (int i = 0; i < handleCamHeight; i++) {
                                        for (int j = 0; j < handleCamWidth; j++) {
                                            // Copies the 3 RGB bytes of the source pixel at
                                            // (i*step, j*step) into the downsampled pixel (i, j);
                                            // no averaging is done.
                                            handleCamData[(i * handleCamWidth + j) * 3] = cacheData[(i * step * frameWidth + j * step) * 3];
                                            handleCamData[(i * handleCamWidth + j) * 3 + 1] = cacheData[(i * step * frameWidth + j * step) * 3 + 1];
                                            handleCamData[(i * handleCamWidth + j) * 3 + 2] = cacheData[(i * step * frameWidth + j * step) * 3 + 2];
                                        }
                                    }
                                    // 为骨骼点的计算做图片抽稀--结束
                                }
                            } else {
                                continue;
                            }
                        }
                        // Runs after every read attempt except one that returned no data. An
                        // interrupt is only printed, and the loop continues while shouldRun is
                        // true.
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached when the start fails or after shouldRun is cleared. Clearing shouldRun
                // here lets startPreview run again after a failed start, and the native stream is
                // stopped in both cases.
                Log.i(TAG, "start stream fail or stop stream : " + ret);
                shouldRun = false;
                JXNativeMethods.nativeStopCameraStream(nativeHandle);
            }
        });
        newThread.start();
    }

    /**
     * Tries each format in list order until one starts a stream. It returns 0 on success,
     * otherwise the last native result, or -1 when no start was attempted.
     */
    private int tryStartStream() {
        int ret = -1;
        for (JXFormat format : cameraFrameModes.formats) {
            List<JXSize> sizes = format.sizes;
            if (sizes != null && sizes.size() > 0) {
                JXSize fallbackSize = null;
                boolean hasFallbackSize = false;
                // Sorts the format's own list in place by JXSize's natural order; the first and
                // last picks below depend on that order.
                Collections.sort(sizes);
                // Medium and High try only 16:9 sizes at least 1280 and 1920 wide. Any other
                // quality tries 4:3 sizes from 320 to 999 wide.
                switch (JXCameraController.CurCameraQuality) {
                    case Medium: {
                        // The initial last-size pick is only used if a later step sets
                        // hasFallbackSize. If no size reaches 1280 wide, nothing is started for
                        // this format.
                        fallbackSize = sizes.get(sizes.size() - 1);
                        for (JXSize size : sizes) {
                            if (size.width >= 1280) {
                                if (!hasFallbackSize) {
                                    fallbackSize = size;
                                    hasFallbackSize = true;
                                }
                                // 16:9 check done with integer products: 1280x720 gives 1280 * 9 =
                                // 11520 and 720 * 16 = 11520.
                                if (size.width * 9 == size.height * 16) {
                                    ret = JXNativeMethods.nativeStartCameraStream(nativeHandle, size.width, size.height,
                                            0, 30);
                                    if (ret == 0) {
                                        // Sized to the started stream, width * height * 3 zero
                                        // bytes. requestRendering uploads it until real frames
                                        // arrive.
                                        nullCacheData = new byte[size.width * size.height * 3];
                                        Log.i(TAG, "cam start stream : " + size.width + "," + size.height);
                                        // Leaves only the size loop; the switch's own break
                                        // follows.
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case High: {
                        // Same scheme as Medium, with 1920 as the minimum width.
                        fallbackSize = sizes.get(sizes.size() - 1);
                        for (JXSize size : sizes) {
                            if (size.width >= 1920) {
                                if (!hasFallbackSize) {
                                    fallbackSize = size;
                                    hasFallbackSize = true;
                                }
                                if (size.width * 9 == size.height * 16) {
                                    ret = JXNativeMethods.nativeStartCameraStream(nativeHandle, size.width, size.height,
                                            0, 30);
                                    if (ret == 0) {
                                        nullCacheData = new byte[size.width * size.height * 3];
                                        Log.i(TAG, "cam start stream : " + size.width + "," + size.height);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        // The default case starts from the first size, and this is replaced by the
                        // first size at least 320 wide.
                        fallbackSize = sizes.get(0);
                        for (JXSize size : sizes) {
                            if (size.width >= 320) {
                                if (!hasFallbackSize) {
                                    fallbackSize = size;
                                    hasFallbackSize = true;
                                }
                                // Example: 640x480 passes, since 640 * 3 = 1920 = 480 * 4 and 640
                                // < 1000; 1280x960 is 4:3 but too wide.
                                if (size.width * 3 == size.height * 4 && size.width < 1000) {
                                    ret = JXNativeMethods.nativeStartCameraStream(nativeHandle, size.width, size.height,
                                            0, 30);
                                    if (ret == 0) {
                                        nullCacheData = new byte[size.width * size.height * 3];
                                        Log.i(TAG, "cam start stream : " + size.width + "," + size.height);
                                        break;
                                    }
                                }
                            }
                        }
                        // When no size reaches 320, the last sorted size becomes the fallback. In
                        // this quality a fallback is therefore always tried.
                        if (!hasFallbackSize) {
                            fallbackSize = sizes.get(sizes.size() - 1);
                            // 低画质下始终尝试用备选尺寸启动
                            hasFallbackSize = true;
                        }
                    }
                }
                // Tried only when no preferred size started. For Medium with sizes 800x600 and
                // 1280x960, 1280x960 fails the 16:9 check (11520 vs 15360), becomes the fallback
                // and is started here.
                if (ret != 0 && hasFallbackSize) {
                    ret = JXNativeMethods.nativeStartCameraStream(nativeHandle, fallbackSize.width, fallbackSize.height,
                            0, 30);
                    if (ret == 0) {
                        nullCacheData = new byte[fallbackSize.width * fallbackSize.height * 3];
                        Log.i(TAG, "cam start stream : " + fallbackSize.width + "," + fallbackSize.height);
                    }
                }
            }
            // A started stream ends the search; otherwise the next format is tried.
            if (ret == 0) {
                break;
            }
        }
        return ret;
    }

    @Override
    public void readCameraData(byte[] cam_data) {
        // Copies only when the caller's array matches the downsampled buffer exactly, i.e.
        // getSkeletonWidth()*getSkeletonHeight()*3 bytes. Otherwise it returns without touching
        // cam_data or frameUpdate. The buffer is read once, as stopPreview may clear the field on
        // another thread.
        byte[] handleData = this.handleCamData;
        if (handleData != null && cam_data != null && cam_data.length == handleData.length) {
            synchronized (this) {
                System.arraycopy(handleData, 0, cam_data, 0, cam_data.length);
                // Makes hasNewData false until the reader thread copies another frame.
                this.frameUpdate = false;
            }
        }
    }

    @Override
    public void stopPreview() {
        // Without a created thread there is nothing to stop. Otherwise the loop is signalled and
        // joined, so the buffers below are dropped only after the reader thread has stopped the
        // native stream.
        if (newThread == null) return;
        shouldRun = false;
        try {
            newThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A later startPreview reallocates both buffers and recomputes step from that stream's
        // first frame.
        cacheData = null;
        // 清空骨骼点计算用的数据
        this.handleCamData = null;
        Log.i(TAG, "stopStream: ");
    }

    @Override
    public int openCamera() {
        Log.i(TAG, "nativeOpenCamera2 : " + vid + "," + pid);
        // Negative ids or a null connection return -1 without changing openDeviceResult.
        if (vid < 0 || pid < 0 || usbDeviceConnection == null) {
            return -1;
        }
        openDeviceResult = JXNativeMethods.nativeOpenCamera2(this, vid, pid, usbDeviceConnection.getFileDescriptor(),
                busnum, devAddr, usbfs);
        Log.i(TAG, "nativeOpenCamera2 : " + openDeviceResult + " , " + nativeHandle);
        return openDeviceResult;
    }

    @Override
    public void closeCamera() {
        // Stopping first means the native stream is stopped on the reader thread before the handle
        // is closed.
        if (shouldRun) {
            stopPreview();
        }
        if (nativeHandle != -1) {
            JXNativeMethods.nativeCloseCamera(nativeHandle);
            nativeHandle = -1;
        }
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
        }
        // startPreview refuses to run again until openCamera returns 0.
        openDeviceResult = -1;
        Log.i(TAG, "close: ");

    }

    @Override
    public int getSkeletonWidth() {
        // 0 until the first frame allocates the downsampled buffer, and it keeps its last value
        // after stopPreview.
        return handleCamWidth;
    }

    @Override
    public int getSkeletonHeight() {
        return handleCamHeight;
    }

    @Override
    public int getCameraWidth() {
        // Width of the last frame read, 0 before any frame arrives.
        return frameWidth;
    }

    @Override
    public int getCameraHeight() {
        return frameHeight;
    }

    @Override
    public void initRender() {
    }

    @Override
    public void destroyRender() {
    }

    /**
     * Written by tryStartStream on the reader thread and read by requestRendering; stopPreview
     * leaves it allocated.
     */
    byte[] nullCacheData;
    @Override
    public void requestRendering(int textureId) {
        // No real frame yet: the texture is filled from nullCacheData with the current frameWidth
        // and frameHeight instead, once a stream has started and sized it.
        byte[] frameData = cacheData;
        // cacheData is read once into a local, so stopPreview setting the field to null cannot
        // affect the upload below.
        if (frameWidth == 0 || frameHeight == 0 || frameData == null) {
            if (nullCacheData == null) return;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, /*level*/ 0, /*xoffset*/ 0, /*yoffset*/ 0, frameWidth, frameHeight, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nullCacheData));
            return;
        }

        // glTexSubImage2D does not allocate storage, so the bound texture must already be at least
        // frameWidth x frameHeight.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, /*level*/ 0, /*xoffset*/ 0, /*yoffset*/ 0, frameWidth, frameHeight, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frameData));
    }

    @Override
    public boolean hasNewData() {
        // True only between a frame copy by the reader thread and the next successful
        // readCameraData, and false once stopPreview has cleared the buffers.
        return frameWidth > 0 && frameHeight > 0 && cacheData != null && frameUpdate
                && handleCamData != null; // 当相机数据不存在的时候，就不要去解析骨骼点信息！！
    }

    /**
     * A null device gives 0, as in getProductId.
     */
    public static int getVendorId(UsbDevice usbDevice) {
        return usbDevice != null ? usbDevice.getVendorId() : 0;
    }

    public static int getProductId(UsbDevice usbDevice) {
        return usbDevice != null ? usbDevice.getProductId() : 0;
    }

    /**
     * Returns the second-to-last part of the device name: for /dev/bus/usb/001/004 that is "001",
     * parsed as 1. A null device or a name with fewer than two parts gives 0, and a non-numeric
     * part throws NumberFormatException.
     */
    public static int getBusNum(UsbDevice usbDevice) {
        String[] strs = null;
        if (usbDevice != null) {
            String path = usbDevice.getDeviceName();
            if (!TextUtils.isEmpty(path)) {
                strs = path.split("/");
            }
            if (strs != null && strs.length > 1) {
                return Integer.parseInt(strs[strs.length - 2]);
            }
        }
        return 0;
    }

    /**
     * Returns the last part of the device name, so /dev/bus/usb/001/004 gives 4.
     */
    public static int getDevNum(UsbDevice usbDevice) {
        String[] strs = null;
        if (usbDevice != null) {
            String path = usbDevice.getDeviceName();
            if (!TextUtils.isEmpty(path)) {
                strs = path.split("/");
            }
            if (strs != null && strs.length > 0) {
                return Integer.parseInt(strs[strs.length - 1]);
            }
        }
        return 0;
    }

    /**
     * Joins all parts except the last two: /dev/bus/usb/001/004 splits into "", dev, bus, usb,
     * 001, 004 and gives /dev/bus/usb. Fewer than three parts, or an empty result such as for
     * /1/2, gives DEFAULT_USBFS.
     */
    public static String getUSBFSName(UsbDevice usbDevice) {
        String name = null;
        String[] strs = null;
        if (usbDevice != null) {
            String path = usbDevice.getDeviceName();
            if (!TextUtils.isEmpty(path)) {
                strs = path.split("/");
            }
            if (strs != null && strs.length > 2) {
                StringBuilder sb = new StringBuilder(strs[0]);
                for (int i = 1; i < strs.length - 2; i++) {
                    sb.append("/").append(strs[i]);
                }
                name = sb.toString();
            }
        }
        return TextUtils.isEmpty(name) ? DEFAULT_USBFS : name;
    }

    /**
     * True only for a non-null device whose class is USB_CLASS_MISC and whose subclass is 2.
     */
    public static boolean isUsbCamera(UsbDevice usbDevice) {
        return usbDevice != null && UsbConstants.USB_CLASS_MISC == usbDevice.getDeviceClass()
                && 2 == usbDevice.getDeviceSubclass();
    }
}
