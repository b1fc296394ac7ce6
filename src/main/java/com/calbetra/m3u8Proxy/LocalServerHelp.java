package com.calbetra.m3u8Proxy;

public class LocalServerHelp extends ProxyErrorReporter {
}
