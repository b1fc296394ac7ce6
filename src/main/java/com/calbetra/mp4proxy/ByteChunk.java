/*
 * Holds a fixed-size byte buffer tagged with a process-wide serial number; equality compares only
 * that serial, and copyTo reads from a caller-given offset, bounded by capacity rather than by the
 * stored position.
 */
package com.calbetra.mp4proxy;

public class ByteChunk {
    private static int nextSerial = 0;
    private int serialNumber;
    private byte[] data;
    private int position = 0;
    private int capacity = 0;

    public ByteChunk(int chunkSize) {
        // Locking on the class makes the counter increment atomic, so chunks built on different
        // threads never share a serial.
        synchronized (ByteChunk.class) {
            serialNumber = ++nextSerial;
        }
        capacity = chunkSize;
        data = new byte[capacity];
    }

    @Override
    public boolean equals(Object obj) {
        return (obj != null
                && obj instanceof ByteChunk
                && serialNumber == ((ByteChunk) obj).serialNumber);
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public byte[] getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int value) {
        position = value;
    }

    public int copyTo(byte[] buffer, int offset, int readPosition, int maxReadSize) {
        int remainingSize = capacity - readPosition;
        if (remainingSize < 0) remainingSize = 0;
        // Example: capacity 100, readPosition 90 and maxReadSize 50 copy 10 bytes.
        int readSize = (remainingSize < maxReadSize) ? remainingSize : maxReadSize;
        System.arraycopy(data, readPosition, buffer, offset, readSize);
        return readSize;
    }

}
