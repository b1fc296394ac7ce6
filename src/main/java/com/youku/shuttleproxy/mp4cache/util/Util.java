package com.youku.shuttleproxy.mp4cache.util;

import java.io.Closeable;
import java.io.IOException;

public final class Util {
    private Util() {
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
