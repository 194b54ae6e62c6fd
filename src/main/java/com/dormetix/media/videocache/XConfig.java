/*
 * Lazily created shared holder for the pre-cache ratio.
 */
package com.dormetix.media.videocache;

public class XConfig {
    private static XConfig xConfig;

    /**
     * Starts at zero and is public, so a change is seen by every caller.
     */
    public float preCacheRatio = 0.0f;

    private XConfig() {
    }

    public static XConfig Instance() {
        if (xConfig == null) {
            xConfig = new XConfig();
        }
        return xConfig;
    }
}
