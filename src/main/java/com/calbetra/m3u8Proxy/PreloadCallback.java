package com.calbetra.m3u8Proxy;

import java.util.Map;

/**
 * Told what a preload did: its type ("preload") and the report map.
 */
public interface PreloadCallback {
    void callback(String type, Map<String, String> extra);
}
