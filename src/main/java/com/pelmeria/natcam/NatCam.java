package com.pelmeria.natcam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.PermissionChecker;

import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.rendering.FastReadContext;
import com.pelmeria.natcam.rendering.GLBackingContext;
import com.pelmeria.natcam.rendering.GLBlitEncoder;
import com.pelmeria.natcam.rendering.RenderContextDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.SurfaceTextureRenderContext;

import java.nio.ByteBuffer;

/**
 This class implements the NatCam front-end interface
 */
public final class NatCam implements RenderContextDelegate, Camera.PictureCallback {

    /*
     * Static globals
     */
    private static final SurfaceTexture zeroTexture = new SurfaceTexture(0); // Used when the camera needs to deque from a surface

    /*
     * Singleton
     */
    private static NatCam sharedInstance;
    /**
     * Holds the most recently constructed instance; stays null until the constructor has run.
     */
    public static NatCam sharedInstance () {
        return sharedInstance;
    }

    /*
     * Rendering
     */
    private GLBlitEncoder blitEncoder;
    private SurfaceTextureRenderContext previewRenderer;
    private GLBackingContext previewTexture;

    /*
     * Interfaces
     */
    public final float[] previewTransform = new float[16];

    /*
     * Camera state
     */
    private volatile boolean readablePreview;
    private volatile boolean firstFrame;
    private volatile boolean playOnResume;
    /*
     * Device orientation
     */
    // 0 -> portrait, 1 -> landscape, 2 -> upside-down portrait
    private volatile byte rotation;

    /*
     * API objects
     */
    public final NatCamDelegate delegate;

    /*
     * Camera objects
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private NatCamDevice activeCamera;

    public NatCamDevice getCamera () {
        return activeCamera;
    }
    // Returns -1 if camera isn't initialized, otherwise the camera index
    private int getCameraIndex () {
        return activeCamera != null ? activeCamera.getIndex() : -1;
    }
    public boolean isPlaying () {
        return activeCamera != null && activeCamera.isPlaying();
    }

    /**
     * Switching to the camera that is already active does nothing. A playing camera is reopened on
     * the preview surface through play(). Otherwise the new camera is opened on the placeholder
     * texture so that its parameters can be read.
     */
    public void setCamera (int index) {
        // This must be sampled before the old camera is closed, because close() clears the playing
        // flag.
        boolean isPlaying = isPlaying();
        if (activeCamera != null && activeCamera.getIndex() == index) return;
        if (activeCamera != null)
            activeCamera.close();
        activeCamera = NatCamDevice.getCamera(index);
        if (!isPlaying)
            activeCamera.open(zeroTexture);
        if (isPlaying)
            play();
    }

    public NatCam (NatCamDelegate delegate) {
        this.delegate = delegate;
        initialize();
        sharedInstance = this;
    }

    /**
     * On the first call, the render context is created on the render thread, and onStart then
     * opens the camera. On later calls, the camera is reopened on the camera thread, and only if
     * it is not already playing.
     */
    public void play () {
        // Initialize rendering if it wasnt done already
        if (previewRenderer == null)
            RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
                public void invoke () {
                    // Width and height already account for rotation: they are swapped when the
                    // device is in landscape.
                    previewRenderer = new SurfaceTextureRenderContext(RenderDispatch.getContext(), previewWidth(), previewHeight());
                    previewRenderer.start(sharedInstance);
                }
            });
            // Start capturing frames on the camera
        else if (!activeCamera.isPlaying())
            cameraHandler.post(new Runnable() {
                public void run () {
                    // The old surface texture is released before the camera is reopened on the
                    // surface texture the renderer now returns.
                    previewRenderer.releaseSurfaceTexture();
                    activeCamera.open(previewRenderer.surfaceTexture()).play();
                    // Setting this makes the next onRender resize the textures, rebuild the
                    // transform, and report onStart.
                    firstFrame = true;
                }
            });
    }

    public void pause () {
        activeCamera.pause();
    }

    public void capturePhoto () {
        activeCamera.capturePhoto(this);
    }

    /**
     * Stops rendering, if it runs, and closes the camera, then drops any camera-thread work that is
     * still queued so it cannot run against a null camera. A second call returns early.
     */
    public void release () {
        if (activeCamera == null) return;
        if (previewRenderer != null)
            previewRenderer.stop();
        activeCamera.close();
        activeCamera = null;
        cameraHandler.removeCallbacksAndMessages(null);
    }

    /*
     * RenderContextDelegate
     */

    public void onStart () {
        /*
         * Set up blitter
         */
        blitEncoder = GLBlitEncoder.externalBlitEncoder();
        // The readable flag is read only here. Changing it after the render context has started
        // has no effect until the context is recreated.
        previewTexture = readablePreview ? new FastReadContext(GLBlitEncoder.getTexture(), previewWidth(), previewHeight()) : new GLBackingContext(GLBlitEncoder.getTexture(), previewWidth(), previewHeight());
        // Initialize the camera
        cameraHandler.post(new Runnable() {
            public void run () {
                activeCamera.open(previewRenderer.surfaceTexture()).play();
                firstFrame = true;
            }
        });
    }

    @Override
    public void onRender () {
        // A local copy is taken so that both branches below see the same value, even if onOrient
        // sets the flag again during this frame.
        final boolean firstFrame = sharedInstance.firstFrame;
        if (firstFrame) {
            Utilities.logVerbose("Detected first frame flag with preview size: " + previewWidth() + "x" + previewHeight() + " rotation: " + rotation);
            // Resize rendering textures
            previewRenderer.resize(previewWidth(), previewHeight());
            previewTexture.resize(previewWidth(), previewHeight());
            // Update the preview transform
            previewRenderer.surfaceTexture().getTransformMatrix(previewTransform);
            // The rotation index becomes degrees, for example 1 gives 90 and 2 gives 180.
            GLBlitEncoder.makeTransform(previewTransform, rotation * 90.0F);
        }
        // Blit the external OES texture to the preview texture
        blitEncoder.blit(previewRenderer.texture(), previewTexture.texture, previewTransform);
        blitEncoder.complete();
        // If desired, read the preview texture back
        if (readablePreview)
            previewTexture.readback();
        // Notify onStart and onFrame here
        // Do it here so that both start and frame will have access to all texture data like the buffer and read fbo
        if (firstFrame) {
            delegate.onStart(previewTexture.texture, previewTexture.width(), previewTexture.height());
            sharedInstance.firstFrame = false;
        }
        delegate.onFrame(previewTexture.texture);
    }

    /**
     * Called when rendering stops. previewRenderer is cleared so that the next play() rebuilds the
     * whole pipeline.
     */
    public void onStop () {
        blitEncoder.release();
        previewTexture.release();
        blitEncoder = null;
        previewTexture = null;
        previewRenderer = null;
    }

    /**
     * Runs after takePicture, which stops the preview; both paths restart the preview.
     */
    @Override
    public void onPictureTaken (byte[] data, Camera camera) {
        // Check if capture was successful
        if (data == null) {
            Utilities.logError("Failed to capture photo");
            activeCamera.play();
            return;
        }
        // Decode as RGB_565 to reduce memory usage
        Utilities.logVerbose("Captured photo");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length, options);
        // RGB_565 uses 2 bytes per pixel, so a 4000x3000 photo needs a 24,000,000-byte buffer.
        final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        bitmap.recycle();
        // Send it out
        delegate.onPhoto(buffer, bitmap.getWidth(), bitmap.getHeight(), photoOrientation());
        // If we were capturing the photo, resume capturing frames
        activeCamera.play();
    }

    /*
     * Initialization
     */
    private void initialize () {
        // Creates the camera thread only once. It runs at priority -2, and camera work is posted
        // to it through cameraHandler.
        if (cameraThread != null) return;
        cameraThread = new HandlerThread("NatCam Camera Thread", Process.THREAD_PRIORITY_FOREGROUND);
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * Bit 8 marks a rear camera, and the low two bits give the orientation. For a rear camera at
     * rotation 1: 8 | ((2-1+4)%4) = 9. For a front camera at rotation 1: (1+2)%4 = 3.
     */
    private byte photoOrientation () {
        int rear = activeCamera.isRearFacing() ? 8 : 0;
        // 0 -> UP, 1 -> RIGHT, 2 -> DOWN, 3 -> LEFT
        return (byte) (rear | ((rear == 8 ? (2-rotation+4)%4 : (rotation+2)%4)));
    }

    /*
     * App events
     */
    private void onOrient (byte orientation) {
        rotation = orientation;
        firstFrame = true;
    }
    private void onPause (boolean paused) {
        Utilities.logVerbose("App was " + (paused ? "suspended" : "resumed") + " while camera preview was " + ((isPlaying() || playOnResume) ? "playing" : "paused"));
        if (paused) {
            // This must be recorded before close(), because close() resets the playing state.
            playOnResume = isPlaying();
            if (previewRenderer != null)
                previewRenderer.stop();
            if (isPlaying())
                activeCamera.close();
        } else if (playOnResume)
            play();
    }

    /*
     * Permissions
     */
    public boolean hasPermissions () {
        boolean result = true;
        // Android API 23 (Marshmallow) and above require runtime permissions
        // We know we are on version 23+ if Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        // If target SDK is less than 23, we are running in compat mode and we should use support library
        // If target SDK is 23 or greater, we can use the traditional API method to keep the app light
        int targetSDK;
        // If the package lookup fails, the method reports no permission rather than assuming it is
        // granted.
        try { targetSDK = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).applicationInfo.targetSdkVersion; }
        catch (PackageManager.NameNotFoundException ex) {
            Utilities.logError("Unable to check for camera permission with error: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        // Below API 23, permissions granted at install time are assumed, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = (targetSDK >= Build.VERSION_CODES.M ? UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) : PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    /*
     * Public parameters
     */
    public void setReadablePreview (boolean readable) {
        readablePreview = readable;
    }
    public void setVerboseMode (boolean state) {
        // Sets the verbose flag in both Utilities classes at the same time.
        Utilities.verboseMode = com.pelmeria.natcam.rendering.Utilities.verboseMode = state;
    }

    /*
     * Helper methods
     */
    private int previewWidth () {
        // Rotations 0 and 2 are portrait, so the camera size is used as it is. Rotation 1 swaps
        // width and height.
        return rotation % 2 == 0 ? activeCamera.getPreviewWidth() : activeCamera.getPreviewHeight();
    }
    private int previewHeight () {
        return rotation % 2 == 0 ? activeCamera.getPreviewHeight() : activeCamera.getPreviewWidth();
    }
}
