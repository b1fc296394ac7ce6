package com.youku.shuttleproxy.mp4cache.upstream;

import java.io.IOException;

/**
 * Receives the bytes of a DataSpec.
 */
public interface DataSink {

    interface Factory {
        DataSink createDataSink();
    }

    void open(DataSpec dataSpec) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
