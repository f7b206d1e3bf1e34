/*
 * Wraps a growable byte array that readln fills directly through the public buf field, doubling it
 * when a line outgrows it.
 */
package com.jaltalio.io;

public class ByteArrayHolder {

    public byte buf[];

    public ByteArrayHolder() {
        this(100);
    }

    public ByteArrayHolder(int capacity) {
        buf = new byte[capacity];
    }

    public ByteArrayHolder(byte b[]) {
        buf = b;
    }

    public void setCapacity(int capacity) {
        if (capacity != buf.length)
            setBufLength(capacity);
    }

    /**
     * Every old byte is copied, so length must not be smaller than the current length.
     */
    public void setBufLength(int length) {
        byte newBuf[] = new byte[length];
        System.arraycopy(buf, 0, newBuf, 0, buf.length);
        buf = newBuf;
    }

    public void extend() {
        setBufLength(buf.length * 2);
    }
}
