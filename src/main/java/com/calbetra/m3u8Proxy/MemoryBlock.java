/*
 * Wraps one fixed-size byte buffer with a sequence id and a count of bytes in use; equals compares
 * ids alone, and reset clears the buffer, id and count.
 */
package com.calbetra.m3u8Proxy;

public class MemoryBlock {
    private static int instanceCounter = 0;
    private byte[] data;
    private int id;
    private int usedLength = 0;

    public MemoryBlock(int len) {
        // Ids are taken under the TsMemoryFile class lock so concurrent constructions get distinct
        // values, the first being 1.
        synchronized (TsMemoryFile.class) {
            int i = instanceCounter + 1;
            instanceCounter = i;
            this.id = i;
        }
        this.data = new byte[len];
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MemoryBlock) || this.id != ((MemoryBlock) o).id) {
            return false;
        }
        return true;
    }

    public int getId() {
        return this.id;
    }

    public byte[] getData() {
        return this.data;
    }

    public void reset() {
        this.id = 0;
        this.usedLength = 0;
        this.data = null;
    }

    public int getUsedLength() {
        return this.usedLength;
    }

    public void setUsedLength(int leng) {
        this.usedLength = leng;
    }
}
