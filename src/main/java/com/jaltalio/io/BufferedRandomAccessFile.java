/*
 * Gives read-only, buffered access to a RandomAccessFile through a 20480-byte buffer. read, readln
 * and seek serve bytes from the buffer and refill it from the file's current position when it is
 * drained. The file's own pointer therefore sits just past the buffered bytes, and the logical
 * position is that pointer minus the unread remainder. seek and skip stay inside the buffer when
 * they can and otherwise discard it. The ByteBuffer read, setLength and each write method shown
 * throw IllegalArgumentException.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class BufferedRandomAccessFile extends GeneralizedRandomAccessFile {

    private RandomAccessFile raf;

    private byte buffer[] = new byte[20480];

    /**
     * Count of valid bytes in buffer; bufferPos is the next one to return, and equal values mean
     * the buffer is drained.
     */
    private int bufferLimit = 0;

    private int bufferPos = 0;

    public BufferedRandomAccessFile(String path) throws IOException {
        super(path, "r");
        raf = new RandomAccessFile(path, "r");
    }

    public BufferedRandomAccessFile(RandomAccessFile raf) {
        super("", "r");
        this.raf = raf;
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
            // A request larger than the whole buffer bypasses it and reads straight from the file,
            // which already sits right after the drained buffer.
            if (len > buffer.length) {
                bufferLimit = 0;
                bufferPos = 0;
                return raf.read(b, off, len);
            }
            fillBuffer();
            if (bufferPos == bufferLimit)
                return -1;
        }
        int avail;
        // Returns only what is buffered, so a call can deliver fewer than len bytes even before
        // end of file.
        avail = bufferLimit - bufferPos >= len ? len : bufferLimit - bufferPos;
        System.arraycopy(buffer, bufferPos, b, off, avail);
        bufferPos += avail;
        return avail;
    }

    public int read(ByteBuffer b, long off) {
        throw new IllegalArgumentException("not implemented");
    }

    private void fillBuffer() throws IOException {
        bufferLimit = 0;
        bufferPos = 0;
        int bytesRead = raf.read(buffer);
        if (bytesRead >= 0)
            bufferLimit = bytesRead;
    }

    private int nBareCRs;

    public int getNBareCRs() {
        return nBareCRs;
    }

    private int nBareLFs;

    public int getNBareLFs() {
        return nBareLFs;
    }

    /**
     * Appends one line to buf.buf starting at off, growing the array as needed, and returns the
     * number of bytes stored including the terminator, or -1 at end of file before any byte. LF,
     * CR LF or a bare CR ends a line; for "ab\rc" it stores three bytes, steps back over 'c' and
     * counts one bare CR.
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
            if (ch < ' ') {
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
                        b[i++] = (byte) ch;
                        break;
                    }
                    // At end of file after a CR, nothing is stepped back over and no bare CR is
                    // counted.
                    if (ch >= 0) {
                        skip(-1);
                        nBareCRs++;
                    }
                    break;
                }
            }
            // Later bytes come straight from the buffer; if the file ends mid-line, the stored
            // byte is counted and the line is returned without a terminator.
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

    public long getFilePointer() throws IOException {
        // After one full fill the file sits at 20480, so with bufferPos 100 this gives 20480 -
        // 20480 + 100 = 100.
        return raf.getFilePointer() - (long) bufferLimit + (long) bufferPos;
    }

    public long length() throws IOException {
        return raf.length();
    }

    public void setLength(long l) {
        throw new IllegalArgumentException("not implemented");
    }

    public void seek(long l) throws IOException {
        long fp = raf.getFilePointer();
        // The buffer covers file offsets fp - bufferLimit up to fp; a target in that range only
        // moves bufferPos, and anything else drops the buffer.
        if (l > fp || l < fp - (long) bufferLimit) {
            bufferLimit = 0;
            bufferPos = 0;
            raf.seek(l);
        } else {
            bufferPos = (int) (l - (fp - (long) bufferLimit));
        }
    }

    public void skip(int n) throws IOException {
        // A relative move that stays within 0..bufferLimit only shifts bufferPos; otherwise the
        // buffer is dropped and the file itself is moved.
        if (bufferPos + n > bufferLimit || bufferPos + n < 0) {
            bufferLimit = 0;
            bufferPos = 0;
            raf.seek(raf.getFilePointer() + (long) n);
        } else {
            bufferPos += n;
        }
    }

    public void close() throws IOException {
        raf.close();
        bufferLimit = 0;
        buffer = null;
    }

    public void flush(boolean doForce) throws IOException {
    }

    public void force(boolean doForce) throws IOException {
        raf.getChannel().force(doForce);
    }

    public void sync() throws IOException {
        raf.getFD().sync();
    }

    public int write(ByteBuffer b, long off) {
        throw new IllegalArgumentException("not implemented");
    }

    public void write(int b) {
        throw new IllegalArgumentException("not implemented");
    }
}
