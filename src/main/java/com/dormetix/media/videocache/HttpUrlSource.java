/*
 * Opens one HTTP GET for each open call, optionally from a byte offset, and works out the full
 * source length from the response. That length and the content type are stored under the url, so a
 * later HttpUrlSource for the same url starts with them. read passes through to the buffered body
 * stream, and close disconnects.
 */
package com.dormetix.media.videocache;

import com.dormetix.media.videocache.sourcestorage.SourceInfoStorage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A remote url read over HTTP; what it learns of the source is kept in the SourceInfoStorage.
 */
class HttpUrlSource implements Source {
    private final SourceInfoStorage sourceInfoStorage;
    private SourceInfo sourceInfo;
    private HttpURLConnection connection;
    private InputStream inputStream;

    HttpUrlSource(String url, SourceInfoStorage sourceInfoStorage) {
        this.sourceInfoStorage = sourceInfoStorage;
        SourceInfo known = sourceInfoStorage.get(url);
        // A url seen for the first time starts with length -1 and no mime.
        this.sourceInfo = known != null ? known : new SourceInfo(url, -1, null);
    }

    /**
     * Returns true when the data starts at offset, false when the server sends the whole source
     * from its first byte.
     */
    @Override
    public boolean open(long offset) throws ProxyCacheException {
        try {
            connection = (HttpURLConnection) new URL(sourceInfo.url).openConnection();
            // Connecting may take up to 10 seconds, and each read may wait up to 30 seconds for
            // data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // not kept for reuse, so close() does not read out the rest of the body
            connection.setRequestProperty("Connection", "close");
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // Any status other than 200 or 206 fails the open, and the caller's fetch ends with
            // it.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new ProxyCacheException("Error opening " + sourceInfo.url + ": response " + code);
            }
            boolean partial = code == HttpURLConnection.HTTP_PARTIAL;
            long contentLength = connection.getContentLengthLong();
            // A 206 carries only the remaining bytes, so the offset is added back: offset 3000
            // with Content-Length 7000 gives 10000. A missing length stays -1.
            long length = contentLength < 0 ? -1 : (partial ? offset + contentLength : contentLength);
            // The response's content type replaces the stored mime, even when the server leaves it
            // out.
            sourceInfo = new SourceInfo(sourceInfo.url, length, connection.getContentType());
            sourceInfoStorage.put(sourceInfo.url, sourceInfo);
            inputStream = new BufferedInputStream(connection.getInputStream());
            // A 200 answer to a ranged request starts at byte 0, so false tells the caller to
            // rewrite from there.
            return partial || offset == 0;
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + sourceInfo.url, e);
        }
    }

    @Override
    public long length() {
        return sourceInfo.length;
    }

    String getMime() {
        return sourceInfo.mime;
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        if (inputStream == null) {
            throw new ProxyCacheException("Source " + sourceInfo.url + " is not opened");
        }
        try {
            // Returns -1 at the end of the body, which ends the caller's copy loop.
            return inputStream.read(buffer);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading " + sourceInfo.url, e);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
