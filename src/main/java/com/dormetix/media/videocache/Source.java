/*
 * Byte source for the video cache with open at an offset, buffered read, length and close, each
 * able to throw ProxyCacheException.
 */
package com.dormetix.media.videocache;

/**
 *用于远程url访问到client，源数据来源
 *本地文件到client
 */
public interface Source {
    int read(byte[] buffer) throws ProxyCacheException;

    long length() throws ProxyCacheException;

    boolean open(long offset) throws ProxyCacheException;

    void close() throws ProxyCacheException;
}
