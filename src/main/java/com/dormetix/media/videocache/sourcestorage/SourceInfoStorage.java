/*
 * Declares put and get of SourceInfo keyed by URL string, plus a release call.
 */
package com.dormetix.media.videocache.sourcestorage;

import com.dormetix.media.videocache.SourceInfo;

public interface SourceInfoStorage {
    void put(String url, SourceInfo sourceInfo);
    SourceInfo get(String url);
    void release();
}
