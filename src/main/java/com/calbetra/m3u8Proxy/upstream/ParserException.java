package com.calbetra.m3u8Proxy.upstream;

import java.io.IOException;

/**
 * A playlist that could not be parsed.
 */
public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
