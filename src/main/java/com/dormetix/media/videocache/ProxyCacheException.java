/*
 * Checked exception for the video cache whose message always ends with a version suffix. The
 * cause-only constructor uses a fixed text that already contains it.
 */
package com.dormetix.media.videocache;

public class ProxyCacheException extends Exception {
    private static final String LIBRARY_VERSION = ". Version: 1";

    public ProxyCacheException(String detailMessage) {
        super(detailMessage + LIBRARY_VERSION);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message + LIBRARY_VERSION, cause);
    }

    public ProxyCacheException(Throwable cause) {
        super("No explanation error. Version: 1", cause);
    }
}
