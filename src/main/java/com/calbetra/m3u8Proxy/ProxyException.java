package com.calbetra.m3u8Proxy;

import java.io.IOException;
import java.util.Map;

/**
 * A failure of the proxy, with the report code and the values to report with it.
 */
public class ProxyException extends IOException {
    public final String code;
    public final Map<String, String> extras;

    public ProxyException(String message, String code, Map<String, String> extras) {
        super(message);
        this.code = code;
        this.extras = extras;
    }

    public ProxyException(Throwable cause, String code, Map<String, String> extras) {
        super(cause);
        this.code = code;
        this.extras = extras;
    }

    /**
     * A segment's bytes could not be read out of the segment cache.
     */
    public static class ProxyTsReadException extends ProxyException {
        public ProxyTsReadException(String message, String code, Map<String, String> extras) {
            super(message, code, extras);
        }

        public ProxyTsReadException(Throwable cause, String code, Map<String, String> extras) {
            super(cause, code, extras);
        }
    }
}
