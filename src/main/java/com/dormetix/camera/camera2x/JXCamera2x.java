/*
 * Runs the first front camera, or a back one if none, at a fixed 640x480 and turns its frames into
 * mirrored RGB bytes. Frames enter the input Surface of a YuvToRgb conversion whose output surface
 * belongs to an RGBA ImageReader. Once the session is configured, a thread repeatedly takes the
 * conversion's int output buffer, flips each row and packs three bytes per pixel into
 * imageBuffer_rgb. readCameraData copies that array under the object lock and requestRendering
 * uploads it as RGB; stopPreview stops the thread before clearing the array.
 */
package com.dormetix.camera.camera2x;

import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.dormetix.camera.JXCameraInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class JXCamera2x implements JXCameraInterface {

    private static final String TAG = "JXCamera.2x";
    private YuvToRgb conversionScript;//摄像头预览以及转换
    private Surface previewSurface;//预览的Surface，就是一个输入类型的Surface
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraCaptureSession;
    private ImageReader imagePreviewReader;//获取预览图像的reader
    /**
     * Started by RGBA2RGB each time a session is configured, and joined by stopPreview.
     */
    private Thread newThread;
    private RenderScript renderScript;
    /**
     * Set by the conversion thread after each pass and cleared by readCameraData, both under the
     * object lock; hasNewData reports it.
     */
    public boolean frameUpdate = false;
    /**
     * Fixed 640x480; every buffer and the ImageReader are sized from it.
     */
    private Size previewSize = new Size(640, 480);
    /**
     * One int per pixel, refetched from the conversion on every pass.
     */
    int[] imageBuffer_rgba;
    private CameraManager cameraManager;

    /**
     * Row-mirrored copy of the RGBA pixels, 640*480 = 307200 ints.
     */
    int[] imageBuffer_rgba_mirror;

    /**
     * Three bytes per pixel, 640*480*3 = 921600 bytes; stopPreview sets it to null and the next
     * conversion pass allocates it again.
     */
    byte[] imageBuffer_rgb ;

    /**
     * Only the buffers are made here; the camera and conversion chain are built by openCamera.
     */
    public JXCamera2x(CameraManager cameraManager, RenderScript renderScript) {
        imageBuffer_rgb= new byte[previewSize.getWidth() * previewSize.getHeight() * 3];
        imageBuffer_rgba_mirror = new int[previewSize.getWidth()*previewSize.getHeight()];
        this.renderScript = renderScript;
        this.cameraManager = cameraManager;
    }

    /**
     * Runs on the HandlerThread given to openCamera; only onOpened changes state, so after a
     * disconnect or error cameraDevice still holds the old device.
     */
    private final CameraDevice.StateCallback _cameraStateCallback
            = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "CameraDevice.StateCallback onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "CameraDevice.StateCallback onError[" + error + "]");
        }
    };

    /**
     * Passed with a null handler, so these callbacks run on the looper of the thread that called
     * startPreview.
     */
    private final CameraCaptureSession.StateCallback _sessionStateCallback
            = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            cameraCaptureSession = session;
            try {
                // Only CameraAccessException is caught; if setRepeatingRequest throws it, RGBA2RGB
                // is skipped and no conversion thread starts.
                session.setRepeatingRequest(createCaptureRequest(), null, null);
                RGBA2RGB();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "CameraCaptureSession.StateCallback onConfigureFailed");
        }
    };

    /**
     * The only target is previewSurface, the conversion's input; returns null when the device
     * refuses to build a request.
     */
    private CaptureRequest createCaptureRequest() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            builder.addTarget(previewSurface);
            return builder.build();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Needs cameraDevice from onOpened and previewSurface from openCameraDevice; the camera writes
     * only to the conversion input, and the ImageReader is fed by the conversion.
     */
    private void startCameraPreview() {
        try {
            Log.i(TAG, "startCameraPreview  111");
            if (previewSurface != null) {
                cameraDevice.createCaptureSession(
                        Arrays.asList(previewSurface),
                        _sessionStateCallback,
                        null
                );
            } else {
                Log.e(TAG, "failed creating preview surface");
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    volatile boolean  shouldRun = false;

    void RGBA2RGB(){
        // Set before the thread starts, so a stopPreview that comes first is not undone.
        shouldRun=true;
        newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int y, offset;
                int height = previewSize.getHeight();
                int width = previewSize.getWidth();
                int pixel;
                while (shouldRun) {
                    // Fetched outside the lock, but copied under the lock shared with
                    // readCameraData, so a reader never sees a half-built frame.
                    imageBuffer_rgba = conversionScript.getOutputBuffer();
                    synchronized (JXCamera2x.this){
                        if (imageBuffer_rgb == null)
                            imageBuffer_rgb = new byte[previewSize.getWidth() * previewSize.getHeight() * 3];
                        // A null output buffer ends the thread at once.
                        if (imageBuffer_rgba == null) return;
                        for (y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                offset = y * width + x;
                                // Horizontal mirror: destination column x takes source column
                                // width-1-x of the same row; at width 640, (x=0, y=0) reads index
                                // 639 and (x=0, y=1) reads 1279.
                                imageBuffer_rgba_mirror[offset]=imageBuffer_rgba[(y + 1) * width - x -1];
                                pixel = imageBuffer_rgba_mirror[offset];
                                // Takes the int's low three bytes, lowest first: 0x00CCBBAA gives
                                // AA, BB, CC, and the top byte is dropped.
                                for (int k = 0; k < 3; k++) {
                                    imageBuffer_rgb[3 * offset + k] = (byte) (pixel >> (8 * k));
                                }
                            }
                        }
                        frameUpdate=true;
                    }

                    try {
                        // The 1 ms sleep between passes gives the CPU up and leaves readCameraData
                        // a chance at the lock.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        newThread.start();

        Log.i(TAG, "RGBA2RGB  newThread.start()   ");
    }

    @Override
    public int openCamera() {
        return openCameraDevice() ? 0 : -1;
    }

    /**
     * True once the open is requested and the conversion chain is built; the device arrives later
     * in onOpened. Each call starts a new HandlerThread for camera callbacks, and below API 23 or
     * without a CameraManager it returns false.
     */
    public boolean openCameraDevice(){

        if(cameraManager ==null) return false;

        HandlerThread handlerThread = new HandlerThread("JXCamera.2x");
        handlerThread.start();
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return false;
            // The first front-facing camera's id is used.
            int pickedCamera = -1;
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // Ids are parsed as integers; a non-numeric id throws NumberFormatException,
                    // which this inner catch does not take, so the outer catch returns false.
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        pickedCamera = Integer.parseInt(cameraId);
                        break;
                    }
                }
            }catch (CameraAccessException e){
                e.printStackTrace();
            }

            if(pickedCamera==-1){
                Log.i(TAG, "frontCamera is null:   pickedCamera" + pickedCamera);
                // The back-camera fallback has its own catch, so a null or non-numeric id there
                // leaves pickedCamera at -1.
                try {
                    pickedCamera = Integer.parseInt(getCamera(cameraManager));
                    Log.i(TAG, "backCamera:   pickedCamera" + pickedCamera);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cameraManager.openCamera(pickedCamera + "", _cameraStateCallback, new Handler(handlerThread.getLooper()));

            // Up to four RGBA_8888 images can be held at once; its surface becomes the
            // conversion's output.
            imagePreviewReader=ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), PixelFormat.RGBA_8888, 4);


            conversionScript = new YuvToRgb(renderScript, previewSize, 60);
            conversionScript.setOutputSurface(imagePreviewReader.getSurface());
            // This input surface becomes the camera's only capture target in startCameraPreview.
            previewSurface = conversionScript.getInputSurface();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first back-facing id, or null when none faces back or the query fails.
     */
    private String getCamera(CameraManager cameraManager) {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                Log.i(TAG, "getCamera: "+cameraId);
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // 前置还是后置摄像头
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Log.i(TAG, "getCamera: "+facing);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void closeCamera() {
        // Session and conversion thread stop first, then the reader, and the device last.
        stopPreview();
        if (imagePreviewReader != null) {
            imagePreviewReader.close();
            imagePreviewReader = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    @Override
    public void startPreview() {
        if (cameraDevice != null) {
            startCameraPreview();
        }
    }

    @Override
    public void stopPreview() {
        Log.i(TAG, "stopPreview  111");
        if (cameraCaptureSession != null) {
            try {
                // abortCaptures discards pending and in-progress captures before the session
                // closes.
                cameraCaptureSession.abortCaptures();
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(imagePreviewReader!=null){
            try {
                // acquireLatestImage takes the newest queued image and drops older ones, so
                // closing it empties the reader.
                Image image = imagePreviewReader.acquireLatestImage();
                if (image!=null) image.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (newThread!=null){
            // shouldRun is volatile, so the loop sees this change; join waits until it ends.
            shouldRun = false;
            try {
                newThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared only after the thread has ended, so hasNewData, readCameraData and
        // requestRendering return early until a new pass allocates it.
        imageBuffer_rgb=null;
        Log.i(TAG, "stopStream: ");
    }

    @Override
    public void readCameraData(byte []data) {
        // data must be exactly width*height*3 bytes; any other size is ignored and nothing is
        // copied.
        // Read once, as stopPreview may clear the field on another thread.
        byte[] rgb = imageBuffer_rgb;
        if(rgb==null || data ==null || data.length != rgb.length)
            return;
        synchronized (this){
            System.arraycopy(rgb, 0, data, 0, data.length);
            frameUpdate=false;
        }
    }

    @Override
    public int getSkeletonWidth() {
        // All four size getters report 0 until onOpened stores the device, then the fixed 640x480.
        return cameraDevice==null? 0:previewSize.getWidth();
    }

    @Override
    public int getSkeletonHeight() {
        return cameraDevice==null? 0: previewSize.getHeight();
    }

    @Override
    public int getCameraWidth() {
        return cameraDevice==null? 0:previewSize.getWidth();
    }

    @Override
    public int getCameraHeight() {
        return cameraDevice==null? 0:previewSize.getHeight();
    }

    @Override
    public void initRender() {

    }

    @Override
    public void destroyRender() {

    }

    @Override
    public void requestRendering(int textureID) {
        byte[] rgb = imageBuffer_rgb;
        // Read once into rgb, since stopPreview can clear the field on another thread.
        if(cameraDevice==null || conversionScript==null || imagePreviewReader==null ||renderScript==null || rgb==null)
            return;
        //RGB888
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        // Each row is 640*3 = 1920 bytes, a multiple of GL's default unpack alignment of 4, so
        // rows line up; the texture must already be at least 640x480.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, previewSize.getWidth(), previewSize.getHeight(), GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
    }

    @Override
    public boolean hasNewData() {
        // True only after a conversion pass since the last readCameraData, while every part of the
        // chain is still in place.
        return frameUpdate && cameraDevice!=null && conversionScript!=null && imagePreviewReader!=null && renderScript!=null && imageBuffer_rgb!=null;
    }
}
