package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.io.IOException;

/**
 * A limit on a cache directory: touching a file marks it used and evicts what the limit no longer
 * allows.
 */
public interface DiskUsage {
    void touch(File file) throws IOException;
}
