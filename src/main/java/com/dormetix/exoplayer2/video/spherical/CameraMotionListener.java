package com.dormetix.exoplayer2.video.spherical;

/**
 * Listener for camera motion.
 */
public interface CameraMotionListener {

  /**
   * Called when there is a new camera motion.
   *
   * @param timeUs The presentation time of this camera motion.
   * @param rotation The camera rotation.
   */
  void onCameraMotion(long timeUs, float[] rotation);

  /** Called when the camera motion is reset. */
  void onCameraMotionReset();
}
