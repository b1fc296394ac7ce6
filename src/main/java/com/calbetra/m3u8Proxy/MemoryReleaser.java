package com.calbetra.m3u8Proxy;

public class MemoryReleaser extends TsMemoryManager {
}
