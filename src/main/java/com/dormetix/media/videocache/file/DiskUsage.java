/*
 * Declares one operation on a file that may fail with IOException.
 */
package com.dormetix.media.videocache.file;

import java.io.File;
import java.io.IOException;

public interface DiskUsage {
    void touch(File file) throws IOException;
}
