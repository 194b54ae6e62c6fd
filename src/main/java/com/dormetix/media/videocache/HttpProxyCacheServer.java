/*
 * Incoming connections are accepted on a daemon thread, and each one is handed to a pooled thread.
 * That thread reads the request path and any Range offset, then asks getTask for the url's
 * CacheTask. A single CacheTask per url fetches through HttpUrlSource on its own daemon thread,
 * while any number of clients block on that task's monitor waiting for bytes. The shared fields
 * cached, length, opened, done and stopped are changed under the task's lock, followed by
 * notifyAll. Source metadata stays in memory, and DiskUsage trims the cache whenever a file is
 * touched.
 */
package com.dormetix.media.videocache;

import android.content.Context;
import android.net.Uri;

import com.dormetix.media.videocache.file.DiskUsage;
import com.dormetix.media.videocache.file.FileNameGenerator;
import com.dormetix.media.videocache.file.UnlimitedDiskUsage;
import com.dormetix.media.videocache.sourcestorage.SourceInfoStorage;
import com.dormetix.utils.Utils4Unity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A caching proxy on 127.0.0.1. A player opens getProxyUrl(url); the proxy fetches the source once
 * into the cache directory (as name + ".download", renamed to the generated name when complete) and
 * serves the bytes as they arrive. Each answer waits until XConfig.preCacheRatio of the source is
 * cached. A complete file is served from disk.
 */
public class HttpProxyCacheServer {
    private static final Logger LOG = LoggerFactory.getLogger("HttpProxyCacheServer");
    private static final String PROXY_HOST = "127.0.0.1";
    private static final String TEMP_POSTFIX = ".download";
    /**
     * Only the start of a Range header is read. Both "Range: bytes=500-" and "bytes=500-999" give
     * offset 500, and any end value is ignored, so every answer runs to the end of the source.
     */
    private static final Pattern RANGE_HEADER = Pattern.compile("^Range:\\s*bytes=(\\d+)-", Pattern.CASE_INSENSITIVE);

    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;
    private final DiskUsage diskUsage;
    private final SourceInfoStorage sourceInfoStorage = new MemorySourceInfoStorage();
    /**
     * Holds at most one running task per url. A task removes itself when its fetch ends, so a
     * later request makes a new task that resumes from the temp file.
     */
    private final Map<String, CacheTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    /**
     * A cached pool gives each concurrent client its own thread, which blocks in serve until its
     * answer is sent.
     */
    private final ExecutorService socketProcessor = Executors.newCachedThreadPool();
    private final ServerSocket serverSocket;
    private final int port;

    private HttpProxyCacheServer(Builder builder) {
        this.cacheRoot = builder.cacheRoot;
        this.fileNameGenerator = builder.fileNameGenerator;
        this.diskUsage = builder.diskUsage;
        try {
            // Port 0 lets the system choose a free port, and the socket is bound to the loopback
            // address with a backlog of 8.
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        port = serverSocket.getLocalPort();
        // The accept loop runs on a daemon thread so that it does not keep the process alive.
        Thread waitThread = new Thread(this::waitForRequest, "proxy-wait-" + port);
        waitThread.setDaemon(true);
        waitThread.start();
        LOG.info("proxy on " + PROXY_HOST + ":" + port);
    }

    /**
     * The file's uri when url is cached, else the proxy's url for it.
     */
    public String getProxyUrl(String url) {
        // A complete file bypasses the proxy: the player reads it directly, and touching it marks
        // it as recently used for the DiskUsage policy.
        if (isCached(url)) {
            File file = getCacheFile(url);
            touch(file);
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://" + PROXY_HOST + ":" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        // Only the final generated name counts; a partial .download file does not make a url
        // cached.
        return getCacheFile(url).exists();
    }

    public String getCacheDirPath() {
        return cacheRoot.getAbsolutePath();
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
        // Listeners are kept per url in copy-on-write lists, so notifyListeners can iterate while
        // other threads add or remove listeners.
        listeners.computeIfAbsent(url, key -> new CopyOnWriteArrayList<>()).add(cacheListener);
    }

    public void unregisterCacheListener(CacheListener cacheListener, String url) {
        List<CacheListener> urlListeners = listeners.get(url);
        if (urlListeners != null) {
            urlListeners.remove(cacheListener);
        }
    }

    /**
     * Stops fetching url and drops its open connections; the part fetched so far is kept and
     * resumed by the next request.
     */
    public void stopCacheAndShutdown(String url) {
        // The task is taken out of the map before it is stopped, so the next request for the url
        // builds a fresh task.
        CacheTask task = tasks.remove(url);
        if (task != null) {
            task.stop();
        }
    }

    public void shutdown() {
        // Tasks are stopped first. Closing the server socket then makes accept throw, which ends
        // waitForRequest. shutdownNow interrupts client threads blocked in wait, and processSocket
        // catches that and closes their sockets.
        for (CacheTask task : tasks.values()) {
            task.stop();
        }
        tasks.clear();
        listeners.clear();
        try {
            serverSocket.close();
        } catch (IOException e) {
            LOG.warn("Error closing server socket: " + e);
        }
        socketProcessor.shutdownNow();
        sourceInfoStorage.release();
    }

    private File getCacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }

    private void touch(File file) {
        try {
            // A failed touch is only logged; the caller carries on.
            diskUsage.touch(file);
        } catch (IOException e) {
            LOG.error("Error touching file " + file + ": " + e);
        }
    }

    private void notifyListeners(File file, String url, int percents) {
        List<CacheListener> urlListeners = listeners.get(url);
        if (urlListeners != null) {
            for (CacheListener cacheListener : urlListeners) {
                cacheListener.onCacheAvailable(file, url, percents);
            }
        }
    }

    private void waitForRequest() {
        try {
            while (true) {
                // Blocks until a client connects. Once the pool has been shut down, a submit is
                // rejected and the new socket is closed.
                final Socket socket = serverSocket.accept();
                try {
                    socketProcessor.submit(() -> processSocket(socket));
                } catch (RejectedExecutionException e) {
                    closeQuietly(socket);
                }
            }
        } catch (IOException e) {
            // the server socket is closed: shutdown
        }
    }

    private void processSocket(Socket socket) {
        try {
            // ISO-8859-1 maps each header byte to one char, so request lines are read byte for
            // byte.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            long offset = 0;
            String line;
            // Headers end at the first blank line. Of all the headers, only Range is used.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                Matcher matcher = RANGE_HEADER.matcher(line);
                if (matcher.find()) {
                    offset = Long.parseLong(matcher.group(1));
                }
            }
            // The request line has the form "GET /<encoded url> HTTP/1.1": the second token, minus
            // its leading slash, is decoded. A missing or malformed line throws, lands in the
            // catch, and the socket is closed without any answer.
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            getTask(url).serve(socket, offset);
        } catch (Exception e) {
            LOG.warn("Error processing request: " + e);
        } finally {
            // The socket is closed once serve returns, and that close marks the end of the body,
            // which matters when Content-Length is unknown.
            closeQuietly(socket);
        }
    }

    /**
     * Synchronized so that two first requests for the same url, arriving together, share one task
     * and one fetching thread.
     */
    private synchronized CacheTask getTask(String url) {
        CacheTask task = tasks.get(url);
        if (task == null) {
            task = new CacheTask(url);
            // A task for a complete file is done from the moment it is built. It serves straight
            // from disk and is neither stored nor started.
            if (!task.done) {
                tasks.put(url, task);
                Thread thread = new Thread(task, "proxy-cache-" + port);
                thread.setDaemon(true);
                thread.start();
            }
        }
        return task;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * One url: a thread that fetches the source into the cache, and the clients served from it.
     */
    private final class CacheTask implements Runnable {
        private final String url;
        private final File file;
        private final File tempFile;
        private final HttpUrlSource source;
        private final List<Socket> clients = new CopyOnWriteArrayList<>();
        private String mime;
        /**
         * Stays at -1 until the source is opened, and remains -1 if the server sends no
         * Content-Length.
         */
        private long length = -1;
        /**
         * Bytes held on disk, counted from byte 0, including any resumed prefix; clients never
         * read past this value.
         */
        private long cached;
        private boolean opened;
        private boolean complete;
        private boolean done;
        private boolean stopped;
        /**
         * The last percentage reported. Starting at -1 means the first progress value is always
         * reported.
         */
        private int percents = -1;

        CacheTask(String url) {
            this.url = url;
            this.file = getCacheFile(url);
            this.tempFile = new File(cacheRoot, file.getName() + TEMP_POSTFIX);
            this.source = new HttpUrlSource(url, sourceInfoStorage);
            // For a finished file everything is known at once. The mime comes from memory, so
            // after the proxy restarts it is null and no Content-Type is sent.
            if (file.exists()) {
                touch(file);
                SourceInfo sourceInfo = sourceInfoStorage.get(url);
                mime = sourceInfo != null ? sourceInfo.mime : null;
                length = cached = file.length();
                opened = complete = done = true;
            }
        }

        @Override
        public void run() {
            RandomAccessFile out = null;
            try {
                cacheRoot.mkdirs();
                // The fetch resumes from whatever the temp file already holds. For example,
                // 3145728 bytes left by a stopped fetch lead to a request for bytes=3145728-.
                long offset = tempFile.length();
                // If the server ignores the Range and sends from byte 0, the temp file is cut back
                // to 0 and written again.
                if (!source.open(offset)) {
                    offset = 0;
                }
                out = new RandomAccessFile(tempFile, "rw");
                out.setLength(offset);
                out.seek(offset);
                // Opening wakes clients waiting in serve, which need mime and length to build
                // their headers.
                synchronized (this) {
                    mime = source.getMime();
                    length = source.length();
                    cached = offset;
                    opened = true;
                    notifyAll();
                }
                byte[] buffer = new byte[8 * 1024];
                int read;
                // The read happens before the stop check, so the chunk read just after a stop is
                // discarded rather than written.
                while ((read = source.read(buffer)) != -1 && !isStopped()) {
                    out.write(buffer, 0, read);
                    synchronized (this) {
                        cached += read;
                        notifyAll();
                    }
                    // Called outside the lock, so listeners run without blocking clients or the
                    // writer.
                    onProgress();
                }
                out.close();
                synchronized (this) {
                    // The file is renamed only when the task was not stopped and either every byte
                    // arrived or the length was unknown. For example, length 1000 with cached 800
                    // after an early end of stream leaves the .download file in place for a later
                    // resume.
                    if (!stopped && (length < 0 || cached == length) && tempFile.renameTo(file)) {
                        length = cached;
                        complete = true;
                    }
                }
                if (complete) {
                    touch(file);
                    // Listeners receive 100 only here, together with the final file; onProgress
                    // never reports 100.
                    notifyListeners(file, url, 100);
                }
            } catch (ProxyCacheException | IOException e) {
                LOG.error("Error caching " + url + ": " + e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // nothing more to write
                }
                source.close();
                synchronized (this) {
                    // Setting done wakes every waiting client, which then sends whatever is cached
                    // and ends.
                    done = true;
                    notifyAll();
                }
                // The two-argument remove drops only this task, not a newer one created for the
                // same url after stopCacheAndShutdown.
                tasks.remove(url, this);
            }
        }

        private synchronized boolean isStopped() {
            return stopped;
        }

        private void onProgress() {
            int current;
            synchronized (this) {
                // The percentage comes from the bytes held: 250 of 1000 gives 25. With an unknown
                // length it stays 0.
                current = length > 0 ? (int) (cached * 100 / length) : 0;
            }
            // Each new whole percentage below 100 is reported once, with the temp file.
            if (current != percents && current < 100) {
                percents = current;
                notifyListeners(tempFile, url, current);
            }
        }

        /**
         * Waits twice: first until enough is cached to begin, then before each chunk until bytes
         * past position exist. Data is read from the temp file while the fetch runs and from the
         * final file once it is complete.
         */
        void serve(Socket socket, long offset) throws IOException, InterruptedException {
            clients.add(socket);
            try {
                RandomAccessFile in;
                long total;
                synchronized (this) {
                    while (!done && !stopped && !(opened && cached >= preCached(offset))) {
                        wait();
                    }
                    // Not opened means the fetch failed before any response, and stopped means the
                    // url was dropped. In either case the socket closes with no answer.
                    if (!opened || stopped) {
                        return;
                    }
                    total = length;
                    in = new RandomAccessFile(complete ? file : tempFile, "r");
                }
                try {
                    OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                    out.write(responseHeaders(offset, total).getBytes(StandardCharsets.UTF_8));
                    long position = offset;
                    byte[] buffer = new byte[8 * 1024];
                    while (true) {
                        long available;
                        synchronized (this) {
                            // Waits for the fetcher to write past position. Being done or stopped
                            // ends the wait with whatever is cached.
                            while (cached <= position && !done && !stopped) {
                                wait();
                            }
                            available = cached;
                            if (stopped || position >= available) {
                                break;
                            }
                        }
                        in.seek(position);
                        // Reads never go past cached, so bytes still being written are not sent,
                        // and at most 8 KB move per step.
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, available - position));
                        if (read <= 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        position += read;
                    }
                    out.flush();
                } finally {
                    in.close();
                }
            } finally {
                clients.remove(socket);
            }
        }

        /**
         * Bytes that must be cached before an answer starts: the requested offset, and at least
         * preCacheRatio of the whole source.
         */
        private long preCached(long offset) {
            // For example, length 10000000 with a preCacheRatio of 0.1 gives 1000000: a request at
            // offset 0 waits for 1000000 bytes, and one at offset 4000000 waits for 4000000. An
            // unknown length gives 0, so only the offset counts, and a done fetch ends the wait
            // early.
            long ratioBytes = length > 0 ? (long) (length * XConfig.Instance().preCacheRatio) : 0;
            return Math.max(offset, ratioBytes);
        }

        private String responseHeaders(long offset, long total) {
            // Any nonzero offset gets a 206. Offset 100 of 1000 gives Content-Length 900 and
            // Content-Range bytes 100-999/1000. When the length is unknown neither header is sent.
            boolean partial = offset > 0;
            StringBuilder headers = new StringBuilder(partial ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            if (total >= 0) {
                headers.append("Content-Length: ").append(total - offset).append("\r\n");
                if (partial) {
                    headers.append(String.format(Locale.US, "Content-Range: bytes %d-%d/%d\r\n", offset, total - 1, total));
                }
            }
            if (mime != null) {
                headers.append("Content-Type: ").append(mime).append("\r\n");
            }
            return headers.append("Connection: close\r\n\r\n").toString();
        }

        /**
         * The fetching thread ends at its next read and closes the source itself.
         */
        void stop() {
            synchronized (this) {
                stopped = true;
                notifyAll();
            }
            // Clients still waiting have been woken by notifyAll and return. Closing the sockets
            // makes writes fail for clients that are partway through an answer.
            for (Socket client : clients) {
                closeQuietly(client);
            }
        }
    }

    /**
     * Keeps what was learned of each source while the proxy runs.
     */
    private static final class MemorySourceInfoStorage implements SourceInfoStorage {
        /**
         * Lives only in memory and is emptied by shutdown, so a new proxy instance starts knowing
         * nothing.
         */
        private final Map<String, SourceInfo> sourceInfos = new ConcurrentHashMap<>();

        @Override
        public void put(String url, SourceInfo sourceInfo) {
            sourceInfos.put(url, sourceInfo);
        }

        @Override
        public SourceInfo get(String url) {
            return sourceInfos.get(url);
        }

        @Override
        public void release() {
            sourceInfos.clear();
        }
    }

    /**
     * Keeps the cache directory's files under maxSize bytes, dropping the least recently used.
     */
    private static final class TotalSizeLruDiskUsage implements DiskUsage {
        private final long maxSize;

        TotalSizeLruDiskUsage(long maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        public void touch(File file) {
            // The file is marked newest before the directory is listed and measured.
            file.setLastModified(System.currentTimeMillis());
            List<File> files = Utils4Unity.getLruListFiles(file.getParentFile());
            long total = 0;
            for (File cached : files) {
                total += cached.length();
            }
            for (File cached : files) {
                if (total <= maxSize) {
                    break;
                }
                // The file just touched and any partial .download file are always kept, so the
                // total may stay above maxSize.
                if (cached.equals(file) || cached.getName().endsWith(TEMP_POSTFIX)) {
                    continue;
                }
                long size = cached.length();
                if (cached.delete()) {
                    total -= size;
                }
            }
        }
    }

    public static final class Builder {
        private File cacheRoot;
        // By default a file is named after the url's last path segment, as JXMediaView names its
        // own downloads.
        private FileNameGenerator fileNameGenerator = url -> url.substring(url.lastIndexOf('/') + 1);
        /**
         * By default nothing is ever deleted for size.
         */
        private DiskUsage diskUsage = new UnlimitedDiskUsage();

        public Builder(Context context) {
            // Files go in a video-cache folder under the directory StorageUtils gives for this
            // context.
            this.cacheRoot = new File(StorageUtils.getCacheDirectory(context, true), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            this.cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            this.diskUsage = new TotalSizeLruDiskUsage(maxSize);
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
