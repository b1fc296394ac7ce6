package com.calbetra.mp4proxy;

import java.util.ArrayList;

/**
 * The pool of memory blocks that the MP4 memory sources fill: at most totalBytes / blockSize
 * blocks of blockSize bytes, made when first asked for and reused once recycled. The count of
 * blocks is 0 until init, which keeps the memory path off.
 */
public class ProxyErrorReporter {
    private int blockSize;
    private int blockCount;
    private int blocksInUse;
    private final ArrayList<ByteChunk> freeBlocks = new ArrayList<>();

    private static class InstanceHolder {
        private static final ProxyErrorReporter INSTANCE = new ProxyErrorReporter();
    }

    public static ProxyErrorReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void init(int totalBytes, int blockSize) {
        this.blockSize = blockSize;
        this.blockCount = totalBytes / blockSize;
    }

    /**
     * The number of blocks the pool may hand out.
     */
    public synchronized int getErrorCount() {
        return blockCount;
    }

    public synchronized int getBlockSize() {
        return blockSize;
    }

    /**
     * The bytes of the blocks not handed out.
     */
    public synchronized long getAvailableSize() {
        return (long) (blockCount - blocksInUse) * blockSize;
    }

    /**
     * A block for the block at index of a file, or null when all are handed out.
     */
    public synchronized ByteChunk obtainBlock(int index) {
        if (blocksInUse >= blockCount) {
            return null;
        }
        blocksInUse++;
        ByteChunk block = freeBlocks.isEmpty() ? new ByteChunk(blockSize) : freeBlocks.remove(freeBlocks.size() - 1);
        block.setPosition(0);
        return block;
    }

    public synchronized void recycleBlock(ByteChunk block) {
        if (block == null) {
            return;
        }
        if (blocksInUse > 0) {
            blocksInUse--;
        }
        if (freeBlocks.size() < blockCount && !freeBlocks.contains(block)) {
            freeBlocks.add(block);
        }
    }

    /**
     * Takes count blocks back as free; -1 takes all of them back.
     */
    public synchronized void release(int count) {
        blocksInUse = count < 0 ? 0 : Math.max(0, blocksInUse - count);
    }
}
