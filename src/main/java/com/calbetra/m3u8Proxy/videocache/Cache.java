package com.calbetra.m3u8Proxy.videocache;

/**
 * A file being filled by a download: appended to until complete, readable meanwhile.
 */
public interface Cache {
    long available() throws ProxyCacheException;

    int read(byte[] buffer, long offset, int length) throws ProxyCacheException;

    void append(byte[] data, int length) throws ProxyCacheException;

    void close() throws ProxyCacheException;

    void complete() throws ProxyCacheException;

    boolean isCompleted();

    void delete();
}
