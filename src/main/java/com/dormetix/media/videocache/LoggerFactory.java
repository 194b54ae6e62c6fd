/*
 * Builds a new Logger on every call, using the name as its tag.
 */
package com.dormetix.media.videocache;

public class LoggerFactory {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
