package com.youku.shuttleproxy.mp4cache.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A BufferedOutputStream whose buffer can be pointed at another stream after it is closed.
 */
public final class ReusableBufferedOutputStream extends BufferedOutputStream {

    public ReusableBufferedOutputStream(OutputStream out, int size) {
        super(out, size);
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            out.close();
        }
    }

    public void reset(OutputStream out) {
        this.out = out;
        count = 0;
    }
}
