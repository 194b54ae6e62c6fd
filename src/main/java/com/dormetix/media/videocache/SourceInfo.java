package com.dormetix.media.videocache;

/**
 * What is known of a source url: its length in bytes (-1 while unknown) and its mime type.
 */
public class SourceInfo {
    public final String url;
    public final long length;
    public final String mime;

    /**
     * Keeps the values as given; nothing checks that length is -1 or zero and above.
     */
    public SourceInfo(String url, long length, String mime) {
        this.url = url;
        this.length = length;
        this.mime = mime;
    }
}
