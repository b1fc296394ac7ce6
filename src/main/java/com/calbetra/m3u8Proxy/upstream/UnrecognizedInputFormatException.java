package com.calbetra.m3u8Proxy.upstream;

/**
 * Input that is not a playlist at all; the message holds the start of what was read.
 */
public class UnrecognizedInputFormatException extends ParserException {
    public UnrecognizedInputFormatException(String message) {
        super(message);
    }
}
