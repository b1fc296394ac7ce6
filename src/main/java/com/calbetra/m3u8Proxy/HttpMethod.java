package com.calbetra.m3u8Proxy;

/**
 * The request methods the local server knows.
 */
public enum HttpMethod {
    GET, PUT, POST, DELETE, HEAD, OPTIONS;

    /**
     * The method of that name, or null for any other text.
     */
    public static HttpMethod lookup(String method) {
        for (HttpMethod m : values()) {
            if (m.name().equalsIgnoreCase(method)) {
                return m;
            }
        }
        return null;
    }
}
