package com.dormetix.media.videocache;

import java.io.File;

/**
 * Listener for cache availability.
 */
public interface CacheListener {
    /**
     * Reports the cache file for url and how much of it is available.
     */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
