package com.calbetra.mp4proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MemorySourceManagerTest {
    @Test
    public void aCacheRefillingBeforeItsLengthIsKnownHasNothingToReadYet() {
        MemoryDataSourceFactory.getInstance(); // sets up the block pool, as playing does
        MemorySourceManager.BlockCache cache = new MemorySourceManager().cache;
        int blockSize = ProxyErrorReporter.getInstance().getBlockSize();
        cache.putBlock(12, new ByteChunk(blockSize));
        assertEquals(0, cache.readInto(new byte[100], 0, 12L * blockSize + 10, 100));
    }
}
