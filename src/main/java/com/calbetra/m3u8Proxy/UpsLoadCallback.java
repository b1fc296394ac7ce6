package com.calbetra.m3u8Proxy;

import java.util.Map;

/**
 * Receives the result of a video-info lookup: the values it found, keyed by name.
 */
public interface UpsLoadCallback {
    void upsLoad(Map<String, String> result);
}
