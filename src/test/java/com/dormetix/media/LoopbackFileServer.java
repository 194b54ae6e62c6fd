/*
 * Serves in-memory byte arrays over HTTP on the loopback address, so tests can fetch real URLs
 * without a network. put() registers a body and returns its URL. Each request bumps a per-path
 * counter that hits() reads, gets 404 for an unknown path, and otherwise gets the whole body. For
 * the one gated path, the handler writes half the body, counts down firstChunkSent, then blocks on
 * gate. A test therefore calls gate() before the request, awaitFirstChunk() to know the client is
 * mid-read, and release() or close() to let it finish.
 */
package com.dormetix.media;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test HTTP server on 127.0.0.1 serving fixed bytes per path. It stops on close() and by itself
 * after 60 seconds. A gated path sends its first half, then waits up to 10 s for release().
 */
public class LoopbackFileServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Volatile because gate() sets it on the test thread while handler threads read it.
     */
    private volatile String gatedPath;
    /**
     * Both latches count from one, so only the first gated request is held; once the gate is open,
     * later requests for that path are sent straight through.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch gate = new CountDownLatch(1);
    private final Thread stopper;

    public LoopbackFileServer() throws IOException {
        // Port 0 lets the OS pick a free port; url() reads the real port back from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets other requests run while one handler sits on the gate. Daemon threads
        // keep a blocked handler from holding the JVM open.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loopback-file-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests for unknown paths also show in hits().
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // The declared length is the full body even when gated, so the client keeps reading
            // for the second half. An empty body gives length 0, which HttpServer sends as
            // chunked, so that answer stays open until the stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals(gatedPath)) {
                    // For 1,000,000 bytes half is 500,000; a length of 7 sends 3 then 4; an empty
                    // body sends nothing before the countdown.
                    int half = body.length / 2;
                    out.write(body, 0, half);
                    out.flush();
                    firstChunkSent.countDown();
                    // The 10 s bound, and close() opening the gate, keep a missed release() from
                    // stalling the handler. The result is ignored, so the rest is written either
                    // way.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException ignored) {
                // the client went away, or the server is stopping
            }
        });
        server.start();
        // Stops the server after 60 s even if close() is never called.
        stopper = new Thread(() -> {
            try {
                Thread.sleep(60_000);
                server.stop(0);
            } catch (InterruptedException closed) {
                // close() stopped it
            }
        });
        stopper.setDaemon(true);
        stopper.start();
    }

    public String put(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** Holds the rest of {@code path}'s body after its first half until {@link #release()}. */
    public void gate(String path) {
        gatedPath = path;
    }

    public boolean awaitFirstChunk(long seconds) throws InterruptedException {
        return firstChunkSent.await(seconds, TimeUnit.SECONDS);
    }

    public void release() {
        gate.countDown();
    }

    @Override
    public void close() {
        // Opening the gate first lets a blocked handler run on before stop(0). Interrupting
        // stopper ends its sleep before it reaches its own stop call.
        gate.countDown();
        stopper.interrupt();
        server.stop(0);
    }
}
