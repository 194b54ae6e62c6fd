/*
 * The camera operations the controller relies on: open and close, preview, frame size queries,
 * frame reads for detection and rendering hooks.
 */
package com.dormetix.camera;

public interface JXCameraInterface {

    int openCamera();

    void startPreview();

    void stopPreview();

    void closeCamera();

    int getCameraHeight();

    int getCameraWidth();

    int getSkeletonWidth();

    int getSkeletonHeight();

    /**
     * The detector thread calls readCameraData only after this returns true, passing a buffer of
     * skeleton width * height * 3 bytes.
     */
    boolean hasNewData();

    void readCameraData(byte[] buffer);

    void requestRendering(int time);

    void initRender();

    void destroyRender();


}
