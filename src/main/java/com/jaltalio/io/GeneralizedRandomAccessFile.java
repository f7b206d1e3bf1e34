package com.jaltalio.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A random access file in the shape of java.io.RandomAccessFile whose storage
 * is left to subclasses: a plain file, a buffer, an encrypted file. The
 * DataInput and DataOutput methods are built on read() and write() in
 * big-endian order.
 */
public abstract class GeneralizedRandomAccessFile implements DataInput, DataOutput, Closeable {
    private String path;
    private String mode;

    public GeneralizedRandomAccessFile(String path, String mode) {
        this.path = path;
        this.mode = mode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /** True when the mode allows writing. */
    public boolean isWriteable() {
        return mode != null && mode.contains("w");
    }

    public abstract int read() throws IOException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    /** Reads at a position without moving the file pointer. */
    public abstract int read(ByteBuffer dst, long position) throws IOException;

    public abstract void write(int b) throws IOException;

    /** Writes at a position without moving the file pointer. */
    public abstract int write(ByteBuffer src, long position) throws IOException;

    public abstract void seek(long pos) throws IOException;

    public abstract long getFilePointer() throws IOException;

    public abstract long length() throws IOException;

    public abstract void setLength(long newLength) throws IOException;

    public abstract void sync() throws IOException;

    public abstract void force(boolean metaData) throws IOException;

    public abstract void flush(boolean metaData) throws IOException;

    public void flush() throws IOException {
        flush(false);
    }

    public void close() throws IOException {
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /** Reads at the file pointer and moves it past what was read. */
    public int read(ByteBuffer dst) throws IOException {
        long pos = getFilePointer();
        int n = read(dst, pos);
        if (n > 0) {
            seek(pos + n);
        }
        return n;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /** Writes at the file pointer and moves it past what was written. */
    public int write(ByteBuffer src) throws IOException {
        long pos = getFilePointer();
        int n = write(src, pos);
        seek(pos + n);
        return n;
    }

    /** Locks a region; does nothing unless a subclass can lock. */
    public void lock(long position, long size, boolean shared) throws IOException {
    }

    /** Tries to lock a region; does nothing unless a subclass can lock. */
    public void tryLock(long position, long size, boolean shared) throws IOException {
    }

    public FileChannel getChannel() {
        return new GeneralizedFileChannel(this);
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    public int skipBytes(int n) throws IOException {
        long pos = getFilePointer();
        long newPos = Math.min(pos + Math.max(n, 0), length());
        seek(newPos);
        return (int) (newPos - pos);
    }

    private int readByteOrEOF() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public boolean readBoolean() throws IOException {
        return readByteOrEOF() != 0;
    }

    public byte readByte() throws IOException {
        return (byte) readByteOrEOF();
    }

    public int readUnsignedByte() throws IOException {
        return readByteOrEOF();
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException {
        return (readByteOrEOF() << 8) | readByteOrEOF();
    }

    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c = read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c == '\r') {
                long pos = getFilePointer();
                if (read() != '\n') {
                    seek(pos);
                }
                break;
            }
            sb.append((char) c);
            c = read();
        }
        return sb.toString();
    }

    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }

    public void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException {
        write(v);
    }

    public void writeShort(int v) throws IOException {
        write(v >>> 8);
        write(v);
    }

    public void writeChar(int v) throws IOException {
        writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        writeShort(v >>> 16);
        writeShort(v);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i));
        }
    }

    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    public void writeUTF(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        write(bytes.toByteArray());
    }
}
