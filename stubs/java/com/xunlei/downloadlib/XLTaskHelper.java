// Stand-in for the Xunlei download SDK (not served): a plain HTTP downloader, one thread per task,
// that writes the url's body to dir/name and reports its progress through getTaskInfo.
package com.xunlei.downloadlib;

import android.content.Context;

import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class XLTaskHelper {
    private static XLTaskHelper helper;

    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();

    public static synchronized void init(Context context) {
        if (helper == null) {
            helper = new XLTaskHelper();
        }
    }

    public static synchronized XLTaskHelper instance() {
        init(null);
        return helper;
    }

    /**
     * Starts downloading url into dir/name; returns the task id, or -1 when the task cannot start.
     */
    public long addThunderTask(String url, String dir, String name) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || dir == null || name == null) {
            return -1;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return -1;
        }
        long id = nextId.getAndIncrement();
        Task task = new Task(url, new File(folder, name));
        tasks.put(id, task);
        Thread thread = new Thread(task, "xl-task-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    public void stopTask(long taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The speed is the bytes received since the previous call for this task, per second.
     */
    public XLTaskInfo getTaskInfo(long taskId) {
        Task task = tasks.get(taskId);
        return task == null ? null : task.info();
    }

    private static final class Task implements Runnable {
        private final String url;
        private final File file;
        private volatile boolean cancelled;
        private volatile long fileSize;
        private volatile long downloaded;
        private long sampleTime = System.currentTimeMillis();
        private long sampleBytes;

        Task(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // not kept for reuse, so a stopped task's disconnect does not read out the rest
                connection.setRequestProperty("Connection", "close");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                // -1 while the length is unknown
                fileSize = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    // a stopped task ends at its next read and writes nothing more
                    while ((read = in.read(buffer)) != -1 && !cancelled) {
                        out.write(buffer, 0, read);
                        downloaded += read;
                    }
                }
                if (!cancelled && fileSize < 0) {
                    // no length was announced: the size is known once the body ends
                    fileSize = downloaded;
                }
            } catch (Exception e) {
                // a failed task stops growing; its speed then reads 0
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        void cancel() {
            cancelled = true;
        }

        synchronized XLTaskInfo info() {
            long now = System.currentTimeMillis();
            long done = downloaded;
            XLTaskInfo info = new XLTaskInfo();
            info.mFileSize = fileSize;
            info.mDownloadSize = done;
            info.mDownloadSpeed = (done - sampleBytes) * 1000 / Math.max(now - sampleTime, 1);
            sampleTime = now;
            sampleBytes = done;
            return info;
        }
    }
}
