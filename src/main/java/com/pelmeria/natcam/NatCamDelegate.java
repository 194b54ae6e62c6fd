/*
 * Callbacks through which NatCam delivers preview textures, per-frame notices and decoded photos.
 */
package com.pelmeria.natcam;

import java.nio.ByteBuffer;

public interface NatCamDelegate {
    void onStart (int texture, int width, int height);
    void onFrame (int texture);
    void onPhoto (ByteBuffer image, int width, int height, byte orientation);
    void onVideo (String path);
}
