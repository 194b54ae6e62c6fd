package com.dormetix.media.videocache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    /**
     * The app's external cache directory when preferExternal is set and external storage is
     * mounted, else its internal cache directory.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File cacheDir = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        // Falls back to the internal cache when external is not preferred, not mounted, or
        // getExternalCacheDir returns null.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }
}
