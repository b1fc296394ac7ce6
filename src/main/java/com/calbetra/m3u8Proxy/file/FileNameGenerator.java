package com.calbetra.m3u8Proxy.file;

/**
 * The cache file name of a URL.
 */
public interface FileNameGenerator {
    String generate(String url);
}
