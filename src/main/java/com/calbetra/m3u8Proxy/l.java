package com.calbetra.m3u8Proxy;

/**
 * PlayerProxyImpl under the short name the shuttle proxy's value lookups use.
 */
public class l {
    public static PlayerProxyImpl a() {
        return PlayerProxyImpl.getInstance();
    }
}
