/*
 * Wraps one android.hardware.Camera per device index, and builds and inspects every device once at
 * class load. Each camera is opened briefly to cache its parameters, default preview size, highest
 * photo size and a frame-rate range near 30 fps, then closed. Callers fetch a device by index,
 * open it on a SurfaceTexture, then play, pause, capture or adjust it. Most setters fetch live
 * parameters, edit them and push them back through setParams, which also reapplies the stored
 * frame-rate range. Chosen focus and flash modes are kept in fields so play, capture and the
 * autofocus callback can restore them.
 */
package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 This class represents a single platform camera device
 */
public class NatCamDevice implements Camera.AutoFocusCallback {

    private static final NatCamDevice[] devices; // Singleton
    private static final SurfaceTexture zeroTexture;

    /*
     * Initialization
     */
    static {
        // One slot per camera the platform reports; a slot is filled even when that camera fails
        // to open, but then its size and frame-rate fields stay null.
        devices = new NatCamDevice[Camera.getNumberOfCameras()];
        zeroTexture = new SurfaceTexture(0);
        for (int i = 0; i < devices.length; i++) {
            // Parameters can only be read from an open camera, so each one is opened on the
            // placeholder texture just long enough to inspect it.
            devices[i] = new NatCamDevice(i).open(zeroTexture);
            devices[i].getFacing();
            // A null here means open failed, since open logs the error and leaves camera null, so
            // this device is skipped.
            if (devices[i].getProperties() == null) {
                devices[i].close();
                continue;
            }
            devices[i].resolution = devices[i].properties.getPreviewSize();
            devices[i].photoResolution = Utilities.HighestPhotoResolution(devices[i].properties);
            // Stored as a {min, max} pair in the Camera API's fps-times-1000 units, which is why
            // getFramerate divides the maximum by 1000.
            devices[i].framerate = Utilities.ClosestFramerate(devices[i].properties, 30f);
            devices[i].close();
        }
        Utilities.logVerbose("Inspected device: Found " + devices.length + " cameras");
    }

    /*
     * Properties
     */
    private final int index;
    /**
     * Snapshot taken by the first successful getProperties call, normally during class load; the
     * capability getters read this cached copy, not the live camera.
     */
    private Camera.Parameters properties;
    private Camera camera;
    private Camera.Size resolution, photoResolution;
    private int[] framerate;
    private int[] rearFacing;
    /**
     * Codes passed to Utilities.FocusMode and Utilities.FlashMode; bit 0 of focusMode gates
     * setFocus, so with the default of 2 setFocus returns early.
     */
    private int focusMode = 2;
    private int flashMode = 0;
    /**
     * Volatile because NatCam reads it from its calling thread while open and play run on its
     * camera handler thread.
     */
    private volatile boolean isPlaying;

    /*
     * Getters
     */
    public static NatCamDevice getCamera (int index) {
        // An index outside 0 to getCount()-1 throws ArrayIndexOutOfBoundsException.
        return devices[index];
    }

    public static int getCount () {
        return devices.length;
    }

    private NatCamDevice (int index) {
        this.index = index;
    }

    public NatCamDevice open (SurfaceTexture previewTexture) {
        if (camera != null) close();
        // Errors are logged rather than thrown and this is still returned for chaining; after a
        // failure camera is null, so a chained play stops at its null-parameter check.
        try {
            camera = Camera.open(index);
            camera.setPreviewTexture(previewTexture != null ? previewTexture : zeroTexture);
        } catch (IOException e) {
            Utilities.logError("Failed to set camera " + index + " preview texture with error: " + e.getLocalizedMessage());
        } catch (RuntimeException e) {
            Utilities.logError("Failed to open camera " + index + " with error: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Utilities.logError("Failed to open camera " + index + " with unknown error: " + e.getLocalizedMessage());
        }
        return this;
    }

    public void close () {
        if (camera == null) return;
        // The preview target is detached before release, and isPlaying is reset because a released
        // camera has no running preview.
        try { camera.setPreviewTexture(null); }
        catch (IOException e) {
            Utilities.logError("Failed to unset camera " + index + " preview texture with error: " + e.getLocalizedMessage());
        }
        camera.release();
        camera = null;
        isPlaying = false;
    }

    public void play () {
        Camera.Parameters parameters = getParams();
        if (parameters == null) return;
        // Relies on resolution and photoResolution having been set at class load or by the setters
        // below.
        parameters.setPreviewSize(resolution.width, resolution.height);
        parameters.setPictureSize(photoResolution.width, photoResolution.height);
        // The stored focus mode is applied only if this camera lists it; otherwise the camera
        // keeps its current mode.
        if (parameters.getSupportedFocusModes().contains(Utilities.FocusMode(focusMode)))
            parameters.setFocusMode(Utilities.FocusMode(focusMode));
        setParams(parameters);
        camera.startPreview();
        isPlaying = true;
        Utilities.logVerbose("Camera " + index + " started session");
    }
    public void pause () {
        if (camera == null || !isPlaying) return;
        camera.stopPreview();
        isPlaying = false;
        Utilities.logVerbose("Camera " + index + " stopped session");
    }
    /**
     * Any exception, including null parameters on a closed camera, is only logged and the callback
     * never fires; on success NatCam's onPictureTaken calls play to restart the preview.
     */
    public void capturePhoto (Camera.PictureCallback callback) {
        try {
            Camera.Parameters parameters = getParams();
            parameters.setPictureSize(photoResolution.width, photoResolution.height);
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Utilities.FlashMode(flashMode)))
                parameters.setFlashMode(Utilities.FlashMode(flashMode));
            setParams(parameters);
            camera.takePicture(null, null, callback);
        } catch (Exception e) {
            Utilities.log("NatCam: Failed to capture photo with exception: " + e);
        }
    }
    /**
     * These size setters only update fields from the cached capabilities; the sizes take effect at
     * the next play or capture.
     */
    public void setResolution (int width, int height) {
        resolution = Utilities.ClosestResolution(getProperties(), width, height);
        Utilities.logVerbose("Changed camera " + index + " resolution to " + resolution.width + "x" + resolution.height);
    }
    public void setFramerate (float framerate) {
        // Takes effect at the next setParams call, which play and every parameter change make.
        this.framerate = Utilities.ClosestFramerate(getProperties(), framerate);
        Utilities.logVerbose("Changed camera " + index + " framerate to " + this.framerate[1]);
    }
    public void setPhotoResolution (int width, int height) {
        photoResolution = Utilities.ClosestPhotoResolution(getProperties(), width, height);
        Utilities.logVerbose("Changed camera " + index + " photo resolution to " + photoResolution.width + "x" + photoResolution.height);
    }
    public void setFocus (float x, float y) {
        Camera.Parameters parameters = getParams();
        if (parameters == null) return;
        // Only focus codes with bit 0 set allow tap-to-focus: 1 or 3 pass, 0 or 2 return.
        if ((focusMode & 1) != 1) return;
        if (parameters.getMaxNumFocusAreas() > 0) {
            camera.cancelAutoFocus();
            // Switching to auto mode lets the single focus area drive a one-shot focus;
            // onAutoFocus later restores the stored mode.
            if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            List<Camera.Area> areas = new ArrayList<>();
            // y is flipped before conversion; 800 is the area weight, inside the Camera API's 1 to
            // 1000 range.
            areas.add(new Camera.Area(Utilities.FocusArea(x, 1f - y), 800));
            parameters.setFocusAreas(areas);
            setParams(parameters);
            // Preview is restarted first because autoFocus needs a running preview.
            camera.startPreview();
            camera.autoFocus(this);
            Utilities.logVerbose("Attempting to focus camera " + index + " at (" + (float) Math.round(x * 100) / 100 + ", " + (float) Math.round(y * 100) / 100 + ")");
        } else {
            camera.autoFocus(this);
            Utilities.logError("Camera " + index + " does not support focus");
        }
    }
    public void setExposure (int bias) {
        Camera.Parameters parameters = getParams();
        if (parameters == null) return;
        int minEV = parameters.getMinExposureCompensation();
        int maxEV = parameters.getMaxExposureCompensation();
        // With min -4 and max 4, a bias of 10 becomes 4, -9 becomes -4 and 2 stays 2.
        int clamped = bias < maxEV ? (bias > minEV ? bias : minEV) : maxEV;
        Utilities.logVerbose("Exposing camera " + index + " to " + clamped + "EV clamped from " + bias + "EV requested");
        parameters.setExposureCompensation(clamped);
        setParams(parameters);
    }
    public void setFocusMode (int mode) {
        Camera.Parameters parameters = getParams();
        if (parameters == null) return;
        // An unsupported mode keeps the stored mode, but pending focus is still cancelled and
        // focus areas are still cleared.
        camera.cancelAutoFocus();
        if (parameters.getSupportedFocusModes().contains(Utilities.FocusMode(mode))) {
            focusMode = mode;
            parameters.setFocusMode(Utilities.FocusMode(focusMode));
        } else Utilities.logError("Failed to set camera " + index + " focus mode to " + mode);
        if (parameters.getMaxNumFocusAreas() > 0)
            parameters.setFocusAreas(null);
        setParams(parameters);
    }
    public void setExposureMode (int mode) {
        Camera.Parameters parameters = getParams();
        if (parameters == null) return;
        // Mode 1 locks auto exposure; any other value unlocks it.
        if (parameters.isAutoExposureLockSupported())
            parameters.setAutoExposureLock(mode == 1);
        else Utilities.logError("Camera " + index + " does not support exposure lock");
        setParams(parameters);
    }
    public void setFlash (int mode) {
        Camera.Parameters parameters = getParams();
        if (parameters == null || parameters.getSupportedFlashModes() == null) return;
        // An unsupported request keeps the previous flash mode, which is then reapplied if the
        // camera lists it.
        if (parameters.getSupportedFlashModes().contains(Utilities.FlashMode(mode)))
            flashMode = mode;
        else Utilities.logError("Camera " + index + " does not support flash mode " + mode);
        if (parameters.getSupportedFlashModes().contains(Utilities.FlashMode(flashMode)))
            parameters.setFlashMode(Utilities.FlashMode(flashMode));
        setParams(parameters);
    }
    public void setTorch (int torch) {
        Camera.Parameters parameters = getParams();
        if (parameters == null) return;
        // 1 selects torch and any other value selects flash off, which replaces the stored flash
        // mode in the live parameters until capturePhoto reapplies it.
        String mode = torch == 1 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null) {
            Utilities.logError("Camera does not support torch");
            return;
        }
        if (modes.contains(mode)) parameters.setFlashMode(mode);
        else Utilities.logError("Camera does not support torch");
        setParams(parameters);
        camera.startPreview();
    }
    public void setZoom (float ratio) {
        // Setting a zoom ratio of 0 should reset to 1x zoom
        Camera.Parameters parameters = getParams();
        if (parameters == null || !parameters.isZoomSupported()) return;
        List<Integer> zooms = parameters.getZoomRatios();
        if (zooms == null || zooms.isEmpty()) return;
        // Zoom ratios are listed in hundredths, so 1.3 becomes 130; with {100, 150, 200} the
        // distances are 30, 20 and 70, so index 1 wins, and the strict comparison keeps the lower
        // index on ties.
        ratio *= 100f;
        int closest = 0;
        for (int i = 0; i < zooms.size(); i++)
            if (Math.abs(ratio - zooms.get(i)) < Math.abs(ratio - zooms.get(closest)))
                closest = i;
        if (parameters.getZoom() != closest)
            parameters.setZoom(closest);
        setParams(parameters);
    }
    /*
     * Getters
     */
    public boolean isRearFacing () {
        // getFacing stores 0 for a back camera, the same value as CAMERA_FACING_BACK, so this is
        // true only for back cameras.
        return rearFacing[0] == Camera.CameraInfo.CAMERA_FACING_BACK;
    }
    public boolean isFlashSupported () {
        return properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON);
    }
    public boolean isTorchSupported () {
        return properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
    public boolean isZoomSupported () {
        return properties.isZoomSupported();
    }
    public float horizontalFOV () { return properties.getHorizontalViewAngle(); }
    public float verticalFOV () { return properties.getVerticalViewAngle(); }
    public float minExposureBias () { return properties.getMinExposureCompensation(); }
    public float maxExposureBias () { return properties.getMaxExposureCompensation(); }
    public float maxZoomRatio () {
        List<Integer> zooms = properties.getZoomRatios();
        // The last ratio is the largest, so 400 gives 4.0; without zoom support the list is not
        // indexed and 1 is returned.
        return properties.isZoomSupported() ? zooms.get(zooms.size()-1) / 100f : 1f;
    }
    public int getIndex () { return index; }
    public int getPreviewWidth () { return resolution.width; }
    public int getPreviewHeight () { return resolution.height; }
    public int getPhotoWidth () { return photoResolution.width; }
    public int getPhotoHeight () { return photoResolution.height; }
    public int[] getPreviewResolution () { return new int[]{resolution.width, resolution.height}; }
    public int[] getPhotoResolution () { return new int[]{photoResolution.width, photoResolution.height}; }
    /**
     * Converts the upper bound, so a range of {15000, 30000} reports 30.
     */
    public int getFramerate () { return (int) (framerate[1] / 1000f); }
    public float getExposure () { return camera != null ? getParams().getExposureCompensation() : 0f; }
    public int getExposureMode () { return camera != null && getParams().getAutoExposureLock() ? 1 : 0;}
    public int getFocusMode () { return focusMode; }
    public int getFlash () { return flashMode; }
    /**
     * Reads the live flash mode, so this reports 1 only while torch mode is set on an open camera.
     */
    public int getTorch () { return camera != null && properties.getSupportedFlashModes() != null && getParams().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) ? 1 : 0; }
    public float getZoom () {
        Camera.Parameters parameters = getParams();
        // The live zoom index is looked up in the cached ratio table; 1 is returned when the
        // camera is closed or cannot zoom.
        return parameters != null && parameters.isZoomSupported() ? getProperties().getZoomRatios().get(getParams().getZoom()) / 100f : 1f;
    }
    public Camera.Parameters getProperties () {
        // Only a non-null result is cached, so a call on a closed camera leaves properties null
        // and a later call on an open camera fills it.
        properties = properties == null ? getParams() : properties;
        return properties;
    }
    public Camera getCamera () {
        return camera;
    }
    public boolean isPlaying () {
        return isPlaying;
    }

    /*
     * AutoFocus callback
     */
    @Override
    public void onAutoFocus (boolean success, Camera camera) {
        Utilities.logVerbose("Camera " + index + " " + (success ? "focus was successful" : "focus was unsuccessful"));
        // Ends the finished focus, restores the stored focus mode, clears the tap area and
        // restarts the preview, working through the camera passed to the callback.
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Utilities.FocusMode(focusMode)))
            parameters.setFocusMode(Utilities.FocusMode(focusMode));
        if (parameters.getMaxNumFocusAreas() > 0)
            parameters.setFocusAreas(null);
        this.setParams(parameters);
        camera.startPreview();
    }

    /*
     * Helper methods
     */
    private void getFacing () {
        // Facing is read once and cached; getCameraInfo works without an open camera.
        if (rearFacing != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        rearFacing = new int[] {info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1};
    }
    public Camera.Parameters getParams () {
        // Each call returns a new parameter object, or null when closed, so edits take effect only
        // after setParams.
        return camera != null ? camera.getParameters() : null;
    }
    private void setParams (Camera.Parameters parameters) {
        // Every push reapplies the stored frame-rate range, so the frame rate survives other
        // setting changes; it needs an open camera and framerate already set.
        parameters.setPreviewFpsRange(framerate[0], framerate[1]);
        camera.setParameters(parameters);
    }
}
