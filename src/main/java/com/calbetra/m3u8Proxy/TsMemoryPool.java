/*
 * Keeps a process-wide pool of fixed-size memory blocks for TS data, with all state static and
 * most methods guarded by the class lock. allocateForced fixes the block size on first use and
 * pre-allocates some or all blocks for a requested capacity, while maxSize bounds how far acquire
 * may later grow the pool one block at a time. Blocks move between the free and used SparseArrays
 * keyed by block id, and each used block is tagged with an owner number so it can be released
 * singly, by owner, or by excluding an owner. clearAll and trimTo drop blocks and then request a
 * garbage collection.
 */
package com.calbetra.m3u8Proxy;

import android.util.SparseArray;

import com.calbetra.ottsdkwrapper.OttLog;

public class TsMemoryPool {
    /**
     * blockSize can change only while this is false, and clearAll sets it back to false.
     */
    private static boolean initialized = false;
    /**
     * Default of 128 KiB, replaced by the clamped newTsSize at the first allocation.
     */
    private static int blockSize = 1024 * 128;
    private static SparseArray<MemoryBlock> freeBlocks = new SparseArray<MemoryBlock>();
    private static SparseArray<MemoryBlock> usedBlocks = new SparseArray<MemoryBlock>();
    /**
     * allocatedSize equals the free plus used block count times blockSize; maxSize is the ceiling
     * that acquire may grow to.
     */
    private static int allocatedSize = 0;
    private static int maxSize = 0;

    /**
     * @param size
     *            requested capacity of memory block pool
     * @param newTsSize
     *            size of one memory block
     */
    public static void allocate(int size, int newTsSize) {
        allocateForced(size, newTsSize, false);
    }
    
    public static void allocateForced(int size, int newTsSize, boolean force) {
        synchronized (TsMemoryPool.class) {
            // a request smaller than the current pool changes nothing
            if (allocatedSize > 0 && size < allocatedSize) {
                return;
            }
            
            // The capacity is raised to at least 4 MiB and capped at 100 MiB; a request for 10 MiB
            // stays at 10 MiB.
            int allocSize = 1024 * 1024 * 4;
            if (size >= 1024 * 1024 * 4) {
                allocSize = size;
                if (size > 1024 * 1024 * 100) {
                    allocSize = 1024 * 1024 * 100;
                }
            }
            int realNewTsSize = newTsSize;
            // The block size is clamped to the range 64 KiB to 1 MiB.
            if (realNewTsSize < 65536) {
                realNewTsSize = 65536;
            } else if (realNewTsSize > 1024 * 1024) {
                realNewTsSize = 1024 * 1024;
            }

            if (!initialized) {
                blockSize = realNewTsSize;
            }
            // The +1 adds a block even when the division is exact: 10 MiB / 128 KiB = 80, giving
            // 81 blocks and a maxSize of 81 × 128 KiB.
            int numOfBlock = allocSize / blockSize + 1;
            maxSize = numOfBlock * blockSize;
            if (!force) {
                // Without force, only about a third is pre-allocated, rounded up: (81 + 2) / 3 =
                // 27 blocks. acquire adds the rest on demand up to maxSize.
                numOfBlock = (numOfBlock + 2) / 3;
            }

            if (!initialized) {
                initialized = true;

                // Three OutOfMemoryErrors in a row stop the loop, and any successful allocation
                // resets the count; other throwables are ignored.
                int oomCount = 0;
                for (int i = 0; i < numOfBlock; ++i) {
                    try {
                        MemoryBlock mem = new MemoryBlock(blockSize);
                        if (mem != null) {
                            freeBlocks.put(mem.getId(), mem);
                        }
                        oomCount = 0;
                    } catch (OutOfMemoryError e) {
                        ++oomCount;
                        if (oomCount >= 3) {
                            break;
                        }
                    } catch (Throwable e) {
                    }
                }
                // The size is recomputed from the blocks actually held, so it is smaller than
                // planned if allocation stopped early.
                allocatedSize = (freeBlocks.size() + usedBlocks.size()) * blockSize;
                OttLog.debug(TsMemoryCache.logTag, "request size=" + size + "; allocated size=" + allocatedSize
                    + "; oom=" + oomCount + "; force=" + force);
            } else {
                int preSize = freeBlocks.size() + usedBlocks.size();
                int oomCount = 0;
                // Grows from the current block count; when that already reaches numOfBlock,
                // nothing is added and only the size and log are refreshed.
                for (int i = preSize; i < numOfBlock; ++i) {
                    try {
                        MemoryBlock mem = new MemoryBlock(blockSize);
                        if (mem != null) {
                            freeBlocks.put(mem.getId(), mem);
                        }
                        oomCount = 0;
                    } catch (OutOfMemoryError e) {
                        ++oomCount;
                        if (oomCount >= 3) {
                            break;
                        }
                    } catch (Throwable e) {
                    }
                }
                int preSize2 = preSize * blockSize;
                allocatedSize = (freeBlocks.size() + usedBlocks.size()) * blockSize;
                OttLog.debug(TsMemoryCache.logTag, "request size=" + size + "; already allocated size=" + preSize2
                    + "; final size=" + allocatedSize + "; oom=" + oomCount + "; force=" + force);
            }
            
            if (force) {
                // With force, the ceiling drops to what was really allocated, so acquire will not
                // try to grow the pool further.
                maxSize = allocatedSize;
            }
        }
    }

    public static boolean hasFreeBlocks() {
        synchronized (TsMemoryPool.class) {
            // True while a block is free or the pool may still grow, even though growing can still
            // fail in acquire.
            return (freeBlocks.size() > 0 || maxSize > allocatedSize);
        }
    }

    /**
     * to get availabe size of memory, a simple estimation is enough
     */
    public static int getAvailableSize() {
        synchronized (TsMemoryPool.class) {
            // Once the pool is fully grown, only free blocks count; otherwise the estimate is the
            // ceiling minus the used blocks.
            if (maxSize == allocatedSize) {
                return freeBlocks.size() * blockSize;
            }
            return maxSize - usedBlocks.size() * blockSize;
        }
    }

    public static int getAllocatedSize() {
        return allocatedSize;
    }

    public static int getMaxSize() {
        return maxSize;
    }

    public static int getBlockSize() {
        return blockSize;
    }

    /**
     * Takes a free block for the given owner, growing the pool up to its max size.
     *
     * @return the block, or null if none is available
     */
    public static MemoryBlock acquire(int owner) {
        synchronized (TsMemoryPool.class) {
            if (freeBlocks.size() > 0) {
                MemoryBlock b = freeBlocks.valueAt(0);
                freeBlocks.remove(b.getId());
                usedBlocks.put(b.getId(), b);
                // The owner number is stored through setUsedLength and read back through
                // getUsedLength by releaseByOwner and releaseOthers.
                b.setUsedLength(owner);
                return b;
            }
            // With no free block, the pool grows by one block; on OutOfMemoryError the ceiling is
            // pinned to the current size, so later calls stop trying.
            if (allocatedSize < maxSize) {
                try {
                    MemoryBlock b = new MemoryBlock(blockSize);
                    if (b != null) {
                        freeBlocks.put(b.getId(), b);
                    }
                    allocatedSize += blockSize;
                    OttLog.verbose(TsMemoryCache.logTag, "new capability=" + allocatedSize);
                } catch (OutOfMemoryError e) {
                    OttLog.error(TsMemoryCache.logTag, "No available memory for ts");
                    maxSize = allocatedSize;
                } catch (Throwable e) {
                }
            }
            // Returns null when growth was not allowed or failed.
            if (freeBlocks.size() == 0) {
                return null;
            }

            MemoryBlock b = freeBlocks.valueAt(0);
            freeBlocks.remove(b.getId());
            usedBlocks.put(b.getId(), b);
            b.setUsedLength(owner);
            return b;
        }
    }

    /**
     * Returns a block taken by acquire() to the free list.
     */
    public static void release(MemoryBlock b) {
        synchronized (TsMemoryPool.class) {
            if (b != null) {
                // Only a block currently in the used set is moved back, so a second release of the
                // same block has no effect.
                if (usedBlocks.get(b.getId()) != null) {
                    usedBlocks.remove(b.getId());
                    freeBlocks.put(b.getId(), b);
                }
            }
        }
    }

    public static void releaseByOwner(int owner) {
        synchronized (TsMemoryPool.class) {
            int preSize = usedBlocks.size();
            // Walks backward because removeAt shifts the entries after the removed index.
            for (int i = preSize - 1; i >= 0; i--) {
                MemoryBlock b = usedBlocks.valueAt(i);
                if (b.getUsedLength() == owner) {
                    freeBlocks.put(b.getId(), b);
                    usedBlocks.removeAt(i);
                }
            }
            // distance is the number of blocks this call returned, and it is logged at error level
            // whenever it is positive.
            int distance = preSize - usedBlocks.size();
            if (distance > 0) {
                OttLog.error(TsMemoryCache.logTag, "ERROR!!!!! memory block is not released, size=" + distance);
            }
        }
    }

    public static void releaseOthers(int owner) {
        synchronized (TsMemoryPool.class) {
            int preSize = usedBlocks.size();
            for (int i = preSize - 1; i >= 0; i--) {
                MemoryBlock b = usedBlocks.valueAt(i);
                // The inverse of releaseByOwner: every used block not tagged with owner goes back
                // to the free set.
                if (b.getUsedLength() != owner) {
                    freeBlocks.put(b.getId(), b);
                    usedBlocks.removeAt(i);
                }
            }
            int distance = preSize - usedBlocks.size();
            if (distance > 0) {
                OttLog.error(TsMemoryCache.logTag, "ERROR!!!!! memory block is not released, size2=" + distance);
            }
        }
    }

    public static void clearAll() {
        synchronized (TsMemoryPool.class) {
            if (!initialized) {
                return;
            }
            // Resets every block and empties both sets, and the size returns to 0; maxSize is not
            // changed here.
            for (int i = 0; i < freeBlocks.size(); i++) {
                MemoryBlock b = freeBlocks.valueAt(i);
                b.reset();
            }
            freeBlocks.clear();
            for (int i = 0; i < usedBlocks.size(); i++) {
                MemoryBlock b = usedBlocks.valueAt(i);
                b.reset();
            }
            usedBlocks.clear();
            allocatedSize = 0;
            // With initialized false, the next allocate call picks the block size again.
            initialized = false;
        }
        // The collection request runs through TaskExecutor after the lock is released.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        });
    }
    
    /**
     * trim memory according to size
     * @param max 
     */
    public static void trimTo(int max) {
        synchronized (TsMemoryPool.class) {
            boolean trimed = false;
            // Rounds max up to whole blocks: with 128 KiB blocks, 300 KiB becomes 384 KiB.
            int newMax = (((max - 1) / blockSize) + 1) * blockSize;
            if (maxSize <= newMax) {
                return;
            }
            // If the held memory already fits, only the ceiling is lowered and no block is
            // dropped.
            if (allocatedSize <= newMax) {
                maxSize = newMax;
                return;
            }
            // Only free blocks are dropped, last index first, until the size fits or none are
            // left. Used blocks are kept, so allocatedSize can stay above newMax.
            while (true) {
                int size = freeBlocks.size();
                if (size <= 0) {
                    break;
                }
                MemoryBlock b = freeBlocks.valueAt(size - 1);
                b.reset();
                freeBlocks.removeAt(size - 1);
                allocatedSize -= blockSize;
                trimed = true;
                if (allocatedSize <= newMax) {
                    break;
                }
            }
            if (trimed) {
                // The ceiling becomes the size actually reached, which can still be above newMax.
                maxSize = allocatedSize;
            }
            if (!trimed) {
                return;
            }
        }
        // System.gc runs on the calling thread, outside the lock, and only when at least one block
        // was dropped.
        System.gc();
    }
}
