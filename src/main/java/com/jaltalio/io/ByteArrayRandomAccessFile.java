/*
 * Keeps the whole content of a file in a byte array and serves all reads and writes from memory.
 * When built on a delegate, it reads the delegate's full length up front, limited to
 * Integer.MAX_VALUE bytes; the no-argument form has no backing file. Writes mark the data dirty.
 * flush writes all length bytes back to the delegate at offset 0 and syncs it, but only when the
 * data is dirty, the file is writable and a delegate exists.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArrayRandomAccessFile extends GeneralizedRandomAccessFile {

    private GeneralizedRandomAccessFile delegate;

    private byte data[];

    /**
     * Logical file size; data.length is only the capacity and can exceed it.
     */
    private int length;

    /**
     * Current pointer for the stream-style read and write calls; it may sit past length after a
     * seek.
     */
    private int pos;

    public ByteArrayRandomAccessFile() throws IOException {
        super((String) null, "rw");
        data = new byte[1];
    }

    public ByteArrayRandomAccessFile(String path, String mode) throws IOException {
        this(new NormalRandomAccessFile(path, mode));
    }

    public ByteArrayRandomAccessFile(GeneralizedRandomAccessFile delegate) throws IOException {
        super(delegate.getPath(), delegate.getMode());
        this.delegate = delegate;
        long len = delegate.length();
        if (len > Integer.MAX_VALUE)
            throw new IOException("raf larger than the longest possible byte array");
        this.length = (int) len;
        this.pos = 0;
        data = new byte[this.length];
        delegate.read(data, 0, this.length);
    }

    /**
     * Grows capacity by doubling until it reaches len (4 to 8 to 16 for len 10). It then
     * zero-fills any gap between the old end and a pointer sought past it, so skipped bytes read
     * back as zero.
     */
    void ensureCapacity(int len) {
        if (data.length < len) {
            int newLength = data.length == 0 ? 1 : data.length;
            for (; newLength < len; newLength *= 2) ;
            byte newData[] = new byte[newLength];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        if (pos > length) {
            for (int i = length; i < pos; ++i) {
                data[i] = 0;
            }
        }
    }

    public long getFilePointer() throws IOException {
        return pos;
    }

    public long length() {
        return length;
    }

    public int read() throws IOException {
        if (pos >= length)
            return -1;
        else
            return data[pos++] & 255;
    }

    public int read(byte buf[], int off, int len) throws IOException {
        if (pos >= length)
            return -1;
        if (length - pos < len)
            len = length - pos;
        System.arraycopy(data, pos, buf, off, len);
        pos += len;
        return len;
    }

    /**
     * Reads at beginHint without using or moving pos, copying into the ByteBuffer's backing array
     * and advancing its position.
     */
    public int read(ByteBuffer b, long beginHint) throws IOException {
        if (beginHint >= length)
            return -1;
        int len = b.remaining();
        if (length - beginHint < len)
            len = (int) (length - beginHint);
        int position = b.position();
        int offset = b.arrayOffset() + position;
        byte array[] = b.array();
        System.arraycopy(data, (int) beginHint, array, offset, len);
        b.position(position + len);
        return len;
    }

    /**
     * Writes at beginHint and leaves pos untouched; it zero-fills any gap after the current length
     * and extends length if the data ends beyond it.
     */
    public int write(ByteBuffer b, long beginHint) throws IOException {
        int res = b.remaining();
        byte array[] = b.array();
        int len = b.remaining();
        int position = b.position();
        int offset = b.arrayOffset() + position;
        ensureCapacity((int) (beginHint + (long) len));
        for (int i = length; i < beginHint; ++i)
            data[i] = 0;
        System.arraycopy(array, offset, data, (int) beginHint, len);
        b.position(position + len);
        if (beginHint + (long) len > length)
            length = (int) (beginHint + (long) len);
        dirty = true;
        return res;
    }

    public void write(int b) throws IOException {
        // Grows the array when the pointer is at capacity, or when it is past length so that the
        // gap is zero-filled first.
        if (data.length <= pos || pos > length)
            ensureCapacity(pos + 1);
        data[pos++] = (byte) b;
        if (pos > length)
            length = pos;
        dirty = true;
    }

    public void write(byte b[], int off, int len) throws IOException {
        ensureCapacity(pos + len);
        System.arraycopy(b, off, data, pos, len);
        pos += len;
        if (pos > length)
            length = pos;
        dirty = true;
    }

    /**
     * Shrinking pulls pos back to the new length; growing enlarges capacity as needed.
     */
    public void setLength(long len) throws IOException {
        if (len >= Integer.MAX_VALUE)
            throw new IOException("cannot set length beyond " + Integer.MAX_VALUE + ": length=" + len);
        if (len < 0L)
            throw new IllegalArgumentException("length < 0: " + len);
        ensureCapacity((int) len);
        if (pos > len)
            pos = (int) len;
        length = (int) len;
    }

    private boolean dirty;

    /**
     * A position past length is allowed; the next write zero-fills the gap.
     */
    public void seek(long l) throws IOException {
        if (l > (long) Integer.MAX_VALUE)
            throw new IOException("cannot seek beyond " + Integer.MAX_VALUE + ": position=" + l);
        pos = (int) l;
    }

    public void close() throws IOException {
        super.close();
        if (delegate != null)
            delegate.close();
    }

    public void sync() throws IOException {
    }

    public void flush(boolean doForce) throws IOException {
        if (dirty && isWriteable() && delegate != null) {
            delegate.seek(0);
            delegate.write(data, 0, length);
            delegate.sync();
            dirty = false;
        }
    }

    public void force(boolean doForce) throws IOException {
    }
}
