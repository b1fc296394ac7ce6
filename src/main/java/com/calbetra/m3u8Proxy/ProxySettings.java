package com.calbetra.m3u8Proxy;

/**
 * ProxyConfig under the name the segment cache's request side uses.
 */
public class ProxySettings extends ProxyConfig {
}
