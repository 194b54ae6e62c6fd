// Stand-in for the Xunlei download SDK's task info (not served): bytes done, total bytes, bytes per second.
package com.xunlei.downloadlib.parameter;

public class XLTaskInfo {
    public long mDownloadSize;
    public long mFileSize;
    public long mDownloadSpeed;
}
