/*
 * Puts a 16384-byte read and write buffer in front of another GeneralizedRandomAccessFile. The
 * buffer is a window onto the file starting at offset bufferStart. Reads and writes work inside it
 * at bufferPos, and the logical pointer is bufferStart + bufferPos. Changed bytes stay in the
 * window, marked dirty, until flushBuffer writes them back. That happens before a refill moves the
 * window, on overflow, on a seek outside it, and on sync and close. The delegate is positioned
 * only when the window is filled or flushed.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BufferedReadWriteRandomAccessFile extends GeneralizedRandomAccessFile {

    GeneralizedRandomAccessFile delegate;

    byte buffer[];

    /**
     * File offset of buffer[0]; bufferLimit counts the valid bytes in the window and may reach
     * past what the delegate holds when writes extend the file.
     */
    long bufferStart;

    int bufferLimit;

    int bufferPos;

    boolean dirty;

    int nBareCRs;

    int nBareLFs;

    public BufferedReadWriteRandomAccessFile(String path, String mode) throws IOException {
        this(new NormalRandomAccessFile(path, mode));
    }

    public BufferedReadWriteRandomAccessFile(GeneralizedRandomAccessFile delegate) throws IOException {
        super(delegate.getPath(), delegate.getMode());
        bufferStart = 0L;
        bufferLimit = 0;
        bufferPos = 0;
        this.delegate = delegate;
        buffer = new byte[16384];
    }

    public int read() throws IOException {
        if (bufferPos == bufferLimit) {
            fillBuffer();
            if (bufferPos == bufferLimit)
                return -1;
        }
        return buffer[bufferPos++] & 255;
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (bufferPos == bufferLimit) {
            // With the window drained, a request larger than the buffer flushes it and moves the
            // window start to the current pointer. It then reads straight into the caller's array
            // and moves the start past the bytes read.
            if (len > buffer.length) {
                if (dirty)
                    flushBuffer();
                bufferStart += bufferPos;
                bufferLimit = bufferPos = 0;
                delegate.seek(bufferStart);
                int amount = delegate.read(b, off, len);
                if (amount >= 0)
                    bufferStart += amount;
                return amount;
            }
            fillBuffer();
            if (bufferPos == bufferLimit)
                return -1;
        }
        int avail;
        avail = bufferLimit - bufferPos >= len ? len : bufferLimit - bufferPos;
        if (avail == 0)
            return -1;
        System.arraycopy(buffer, bufferPos, b, off, avail);
        bufferPos += avail;
        return avail;
    }

    /**
     * Reads at the current file pointer into the ByteBuffer's backing array, so the buffer must be
     * array-backed, and advances its position by the count read.
     */
    public int read(ByteBuffer b, long off) throws IOException {
        byte a[] = b.array();
        int ao = b.arrayOffset();
        int n = read(a, ao + b.position(), b.remaining());
        if (n < 0)
            return n;
        b.position(b.position() + n);
        return n;
    }

    public void write(byte b[], int off, int len) throws IOException {
        // Fills the room left in the window; for bufferPos 16000 and len 1000, 384 bytes go here
        // and the other 616 start a fresh window at bufferStart + 16384.
        int avail = 16384 - bufferPos;
        int amount = len < avail ? len : avail;
        System.arraycopy(b, off, buffer, bufferPos, amount);
        bufferPos += amount;
        if (bufferLimit < bufferPos)
            bufferLimit = bufferPos;
        dirty = true;
        // Overflow means bufferPos reached 16384 and equals bufferLimit, so the flushed window
        // ends exactly where the remainder begins.
        if (len > avail) {
            flushBuffer();
            int len2 = len - amount;
            if (len2 <= 16384) {
                System.arraycopy(b, off + amount, buffer, 0, len2);
                bufferStart += bufferLimit;
                bufferPos = len2;
                bufferLimit = len2;
                dirty = true;
            } else {
                // After the flush the delegate sits right after the window, so a remainder too
                // large for the buffer is written there directly and the empty window restarts
                // after it.
                delegate.write(b, off + amount, len2);
                bufferStart += bufferLimit + len2;
                bufferLimit = bufferPos = 0;
            }
        }
    }

    public void write(int b) throws IOException {
        if (bufferPos == 16384) {
            flushBuffer();
            bufferStart += bufferPos;
            bufferLimit = bufferPos = 0;
        }
        buffer[bufferPos++] = (byte) b;
        if (bufferLimit < bufferPos)
            bufferLimit = bufferPos;
        dirty = true;
    }

    /**
     * Writes back any dirty bytes, then starts a new window at the current pointer rather than
     * after the old window's end, and reads up to 16384 bytes from the delegate.
     */
    private void fillBuffer() throws IOException {
        if (dirty)
            flushBuffer();
        bufferStart += bufferPos;
        bufferLimit = bufferPos = 0;
        delegate.seek(bufferStart);
        int bytesRead = delegate.read(buffer);
        if (bytesRead >= 0)
            bufferLimit = bytesRead;
        dirty = false;
    }

    public int write(ByteBuffer b, long off) throws IOException {
        throw new IOException("unimplemented");
    }

    public long getFilePointer() throws IOException {
        return bufferStart + (long) bufferPos;
    }

    /**
     * Buffered writes can reach past the delegate's end, so this reports the larger of its length
     * and the window's end.
     */
    public long length() throws IOException {
        long len = delegate.length();
        long bufEnd = bufferStart + (long) bufferLimit;
        if (bufEnd > len)
            return bufEnd;
        else
            return len;
    }

    public void setLength(long l) throws IOException {
        throw new IOException("unimplemented");
    }

    public void seek(long l) throws IOException {
        // The window's end is included, so seeking to just after the last valid byte keeps the
        // window and its unflushed data.
        if (l >= bufferStart && l <= bufferStart + (long) bufferLimit) {
            bufferPos = (int) (l - bufferStart);
        } else {
            // The new window is empty at l; the delegate is sought only when the window is next
            // filled or flushed.
            flushBuffer();
            bufferStart = l;
            bufferLimit = bufferPos = 0;
        }
    }

    public void skip(int i) throws IOException {
        seek(((bufferStart + (long) bufferPos) + (long) i));
    }

    public void close() throws IOException {
        flushBuffer();
        buffer = null;
        bufferStart = 0L;
        bufferLimit = bufferPos = 0;
        dirty = false;
        delegate.close();
    }

    private void flushBuffer() throws IOException {
        if (dirty && bufferLimit > 0) {
            delegate.seek(bufferStart);
            delegate.write(buffer, 0, bufferLimit);
        }
        dirty = false;
    }

    public void sync() throws IOException {
        flushBuffer();
        delegate.sync();
    }

    /**
     * Passes on to the delegate without writing back the window; buffered bytes are pushed out by
     * sync and close.
     */
    public void flush(boolean doForce) throws IOException {
        delegate.flush(doForce);
    }

    public void force(boolean doForce) throws IOException {
        delegate.force(doForce);
    }

    /**
     * Stores the line with its LF, CR LF or bare CR terminator, steps back after a bare CR, and
     * counts bare CRs and bare LFs in this object.
     */
    public int readln(ByteArrayHolder buf, int off) throws IOException {
        byte b[] = buf.buf;
        int i = off;
        int ch = read();
        if (ch < 0)
            return -1;
        for (; ; ) {
            if (i >= b.length) {
                buf.extend();
                b = buf.buf;
            }
            b[i] = (byte) ch;
            if (ch < 32) {
                if (ch < 0)
                    break;
                if (ch == 10) {
                    i++;
                    nBareLFs++;
                    break;
                }
                if (ch == 13) {
                    i++;
                    ch = read();
                    if (ch == 10) {
                        if (i >= b.length) {
                            buf.extend();
                            b = buf.buf;
                        }
                        b[i++] = 10;
                        break;
                    }
                    if (ch >= 0) {
                        skip(-1);
                        nBareCRs++;
                    }
                    break;
                }
            }
            if (bufferPos == bufferLimit) {
                fillBuffer();
                if (bufferPos == bufferLimit) {
                    i++;
                    break;
                }
            }
            ch = buffer[bufferPos++] & 255;
            i++;
        }
        return i - off;
    }

    public int getNBareCRs() {
        return nBareCRs;
    }

    public int getNBareLFs() {
        return nBareLFs;
    }
}
