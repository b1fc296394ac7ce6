/*
 * Adapts a p2p TS data source to an InputStream by reading at a running byte offset that starts at
 * startOffset and grows by each positive read count. Single-byte reads turn a non-positive result
 * into -1, while the array read returns getData's result unchanged.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.OttLog;

import java.io.IOException;
import java.io.InputStream;

public class P2pTsInputStream extends InputStream {
    private IP2p.ITsData tsData;
    private int offset = 0;
    private final byte[] oneByte = new byte[1];

    /**
     * Only a positive start offset is applied and logged, so zero or negative values read from the
     * beginning.
     */
    public P2pTsInputStream(IP2p.ITsData tsData, int startOffset) {
        this.tsData = tsData;
        if (startOffset > 0) {
            this.offset = startOffset;
            OttLog.debug(TsMemoryCache.logTag, "downloadTs: ts index("
                + tsData.getTsIndex()
                + ") use private p2p. start download="
                + startOffset);
        }
    }

    @Override
    public void close() throws IOException {
        tsData = null;
    }

    @Override
    public int read() throws IOException {
        // The single-byte path waits a fixed 1000 rather than Config.p2pTimeout.
        int ret = tsData.getData(oneByte, 0, 1, offset, 1000);
        int bData;
        if (ret > 0) {
            offset += ret;
            bData = oneByte[0] & 0xFF;
        } else {
            bData = -1;
        }

        return bData;
    }

    @Override
    public int read(byte b[], int pos, int len) throws IOException {
        int ret = tsData.getData(b, pos, len, offset, Config.p2pTimeout);
        if (ret > 0) {
            offset += ret;
        }
        return ret;
    }

}
