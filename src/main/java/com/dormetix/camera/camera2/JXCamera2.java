/*
 * Drives the first back-facing Camera2 camera. openCamera starts a worker HandlerThread and opens
 * the camera with its callbacks on the main thread, and onOpened picks a preview size from the
 * SurfaceTexture output sizes. initRender wraps a new SurfaceTexture in previewSurface and sizes
 * an AlgorithmRender to the current preview size. startPreview then opens a session that feeds
 * both previewSurface and a one-image JPEG ImageReader, whose listener only logs frames per
 * second. startPreview does nothing until the device is open and a positive size is set, and it
 * needs previewSurface from initRender.
 */
package com.dormetix.camera.camera2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.dormetix.camera.JXCameraInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 主要作用： 管理相机的生命周期， 负责画面的显示渲染，管理生成的数据
 */

public final class JXCamera2 implements JXCameraInterface {

    private static final String TAG = "JXCamera.2";

    /**
     * Set in onOpened and cleared by onDisconnected, onError and closeCamera; startPreview does
     * nothing while it is null.
     */
    private CameraDevice cameraDevice;
    /**
     * The session and builder are made in takePreview and dropped in stopPreview; the builder
     * holds both targets, so one repeating request feeds the ImageReader and previewSurface
     * together.
     */
    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * Source for requestRendering, read as sWidth*sHeight RGBA pixels, so it must hold at least
     * sWidth*sHeight*4 bytes, e.g. 320*240*4 = 307200.
     */
    ByteBuffer buffer;
    /**
     * Preview size: 0 until onOpened chooses one, and -1 if no output size is at least 320 wide;
     * every size getter and the ImageReader use it.
     */
    private int sWidth, sHeight;
    private boolean hasNewData = false;
    /**
     * Gates requestRendering: while false, no texture upload happens.
     */
    private boolean frameUpdate;

    private ImageReader mImageReader;

    /**
     * Device callbacks land on mainHandler; the ImageReader listener, the session callbacks and
     * the repeating request run on subThreadHandler, whose looper closeCamera quits.
     */
    private Handler mainHandler;
    private Handler subThreadHandler;
    /**
     * Id from getCamera, kept so onOpened reads the characteristics of the same camera.
     */
    private String pickedCamera="";
    private CameraCharacteristics cameraInfo;


    private final CameraManager cameraManager;
    /**
     * Created by initRender and released by destroyRender; previewSurface wraps its SurfaceTexture
     * and is the second capture target.
     */
    private TextureHolder textureHolder;
    private Surface previewSurface;
    private AlgorithmRender glRender;

    public JXCamera2(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public int openCamera() {
        return openCameraDevice() ? 0 : -1;
    }

    /**
     * Each call starts a fresh HandlerThread. The result is true once the open is requested; the
     * device itself arrives later in onOpened. If getCamera returns null, CameraManager.openCamera
     * rejects the null id by throwing, which the catch turns into false.
     */
    public boolean openCameraDevice(){
        try {
            HandlerThread handlerThread = new HandlerThread("Camera2");
            handlerThread.start();
            subThreadHandler = new Handler(handlerThread.getLooper());
            mainHandler = new Handler(Looper.getMainLooper());
            pickedCamera=getCamera(cameraManager);
            cameraManager.openCamera(pickedCamera,stateCallback,mainHandler);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            try {
                cameraInfo = cameraManager.getCameraCharacteristics(pickedCamera);
                StreamConfigurationMap map = cameraInfo.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // A size kept from an earlier open is reused, so reopening does not choose again.
                if(sWidth==0 && sHeight==0) {
                    Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
                    getBestMatchCameraPreviewSize(outputSizes);
                }

            }  catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "onOpened: ");
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The callback's camera replaces the field before closing, so the disconnected device
            // is closed even if onOpened never stored it.
            cameraDevice = camera;
            if (cameraDevice!=null) {
                cameraDevice.close();
                cameraDevice=null;
            }
            Log.i(TAG, "onDisconnected: ");

        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.i(TAG, "onError: ");
            camera.close();
            cameraDevice = null;

        }

    };

    /**
     * Called only from startPreview, once the device is open and the size is positive;
     * previewSurface must already exist from initRender.
     */
    private void takePreview() {
        try {
            // maxImages is 1, so the listener closes each image to make room for the next.
            mImageReader = ImageReader.newInstance(sWidth, sHeight,
                    ImageFormat.JPEG, 1);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage returns the newest image and drops older ones; closing it
                    // at once frees the single slot so frames keep coming.
                    Image image = reader.acquireLatestImage();
                    if (image != null) image.close();
                    // Counts images in windows of at least 1000 ms: the first image starts the
                    // window, and the image that arrives 1000 ms or more later is counted, then
                    // the total is logged and the window restarts; at 30 frames per second the log
                    // shows about 30.
                    if(startTime==0){
                        startTime = System.currentTimeMillis();
                    }
                    fps++;
                    if(System.currentTimeMillis()-startTime>=1000){
                        Log.i(TAG, "onImageAvailable: "+fps);
                        fps=0;
                        startTime = System.currentTimeMillis();
                    }

                }
            }, subThreadHandler);


            mPreviewRequestBuilder
                    = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);// 设置捕获类型（预览、拍照），此处为预览。
            // Both surfaces are also listed in createCaptureSession below, since a request may
            // only target surfaces the session was configured with.
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
            mPreviewRequestBuilder.addTarget(previewSurface);

            cameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface(),previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by onDisconnected, onError or closeCamera
                    // while the session configured; the session is then left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    mCameraCaptureSession = session;
                    try {

                        // Continuous autofocus and auto-exposure with auto flash are set on the
                        // shared builder just before it is built, so every repeated frame uses
                        // them.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

                        CaptureRequest previewRequest = mPreviewRequestBuilder.build();
                        mCameraCaptureSession.setRepeatingRequest(
                                previewRequest, null, subThreadHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, subThreadHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the smallest width and, separately, the smallest height among sizes at least 320 wide.
     * For 1920x1080, 640x480, 320x240 and 176x144 the 176-wide size is skipped and the result is
     * 320x240. The two minimums can come from different sizes: 352x288 and 640x240 give 352x240.
     * With no qualifying size both fields become -1; a null array leaves them unchanged, and below
     * API 23 nothing is chosen.
     */
    private void getBestMatchCameraPreviewSize(Size[] sizes) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        int tWidth = -1;
        int tHeight = -1;
        if (sizes!= null) {
            for (Size size : sizes) {
                int width = size.getWidth();
                int height = size.getHeight();

                if (width >= 320) {
                    // The first qualifying size seeds both minimums, so the min calls below never
                    // compare against -1.
                    if (tWidth == -1 && tHeight == -1) {
                        tHeight = size.getHeight();
                        tWidth = size.getWidth();
                    }
                    tHeight = Math.min(tHeight, height);
                    tWidth = Math.min(tWidth, width);
                }
            }

            sWidth = tWidth;
            sHeight = tHeight;
        }

        Log.i(TAG, "getBestMatchCameraPreviewSize: "+sWidth+","+sHeight);
    }

    @Override
    public void closeCamera() {
        // Below API 23 it returns at once; getCamera yields null there, so no device was opened.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        // Session and reader go first, then the device, and the looper that carried their
        // callbacks is quit last.
        stopPreview();
        if(cameraDevice!=null){
            cameraDevice.close();
            cameraDevice=null;
        }
        if(subThreadHandler!=null){
            // quitSafely lets messages already due run before the thread ends; the next openCamera
            // starts a new thread.
            subThreadHandler.getLooper().quitSafely();
        }
        Log.i(TAG, "closeCamera: api2");
    }

    @Override
    public void readCameraData(byte []data) {

    }

    @Override
    public void startPreview() {
        // A size of -1 from getBestMatchCameraPreviewSize fails this positive-size check, as does
        // the 0 left before onOpened.
        if(cameraDevice!=null && sWidth>0 && sHeight>0)
            takePreview();
    }

    @Override
    public void stopPreview() {
        try {
            // Drops the request builder and closes the capture session, which ends the repeating
            // request, and the ImageReader; startPreview builds both again.
            if(mPreviewRequestBuilder != null && previewSurface !=null) {
                mPreviewRequestBuilder.removeTarget(previewSurface);
                mPreviewRequestBuilder = null;
                Log.i(TAG, "stopPreview: ");
            }
            if(mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
            if(mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        }catch (Throwable e){
        }

    }

    /**
     * Skeleton and camera sizes are both the one preview size.
     */
    @Override
    public int getSkeletonWidth() {
        return sWidth;
    }

    @Override
    public int getSkeletonHeight() {
        return sHeight;
    }

    @Override
    public int getCameraWidth() {
        return sWidth;
    }

    @Override
    public int getCameraHeight() {
        return sHeight;
    }

    /**
     * Frame-rate counter for the ImageReader listener, touched only on subThreadHandler's thread.
     */
    private int fps =0;
    private long startTime=0;

    @Override
    public void initRender() {
        // Repeated calls do nothing until destroyRender clears textureHolder.
        if (textureHolder == null) {
            textureHolder = new TextureHolder();
            textureHolder.onCreate(new SurfaceTexture.OnFrameAvailableListener() {
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Latches the newest camera frame into the texture behind the SurfaceTexture.
                    surfaceTexture.updateTexImage();
                }
            });
            previewSurface = new Surface(textureHolder.getSurfaceTexture());

            glRender= new AlgorithmRender();
            // Sized from sWidth and sHeight as they stand at this call, which are still 0 before
            // onOpened has chosen a size.
            glRender.init(sWidth,sHeight);
            glRender.adjustTextureBuffer(0, false, false);

            Log.i(TAG, "initRender: "+textureHolder.getmSurfaceTextureID()+", "+sWidth+","+sHeight);
        }
    }

    @Override
    public void destroyRender() {
        // previewSurface is released along with the holder, and the next initRender creates both
        // anew.
        if (textureHolder!=null){
            textureHolder.onDestroy();
            textureHolder=null;
            previewSurface.release();
            previewSurface=null;
            Log.i(TAG, "destroyRender: ");
        }
    }

    @Override
    public void requestRendering(int texture) {
        // glTexSubImage2D writes into existing storage, so the texture must already be allocated
        // at least sWidth by sHeight.
        if(!frameUpdate)
            return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, sWidth, sHeight,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,buffer);
    }

    @Override
    public boolean hasNewData() {
        return hasNewData;
    }

    /**
     * Returns the first back-facing id in getCameraIdList order, or null below API 23, when none
     * faces back, or when a query throws.
     */
    private String getCamera(CameraManager cameraManager) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
