/*
 * Defines a random access file whose byte storage and file pointer come from subclasses, through
 * the abstract read, write, seek, length and positional ByteBuffer methods. Everything else is
 * derived from those. The relative ByteBuffer transfers read or write at the pointer and then seek
 * past the bytes moved. Array writes go byte by byte. Every DataInput and DataOutput method passes
 * through the two inner streams, whose anonymous adapters call back into this object, so a typed
 * read or write moves the same pointer as a plain one.
 */
package com.jaltalio.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    /** The DataInput and DataOutput methods, through this file's read() and write(). */
    private final GeneralizedDataInputStream dataIn = new GeneralizedDataInputStream(new InputStream() {
        public int read() throws IOException {
            return GeneralizedRandomAccessFile.this.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return GeneralizedRandomAccessFile.this.read(b, off, len);
        }
    });
    private final GeneralizedDataOutputStream dataOut = new GeneralizedDataOutputStream(new OutputStream() {
        public void write(int b) throws IOException {
            GeneralizedRandomAccessFile.this.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            GeneralizedRandomAccessFile.this.write(b, off, len);
        }
    });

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
        // Any mode that contains a w counts, such as rw, rws or rwd. A null mode gives false.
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
        // The positional read leaves the pointer alone, so the seek below is what advances it.
        long pos = getFilePointer();
        int n = read(dst, pos);
        // A count of 0, or -1 at end of file, leaves the pointer where it was.
        if (n > 0) {
            seek(pos + n);
        }
        return n;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Calls write(int) once per byte, so a subclass that implements only the single-byte write
        // also handles arrays and the DataOutput methods that write arrays.
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /** Writes at the file pointer and moves it past what was written. */
    public int write(ByteBuffer src) throws IOException {
        long pos = getFilePointer();
        int n = write(src, pos);
        // Unlike the relative read, this always seeks, even for a count of 0; in that case the
        // seek goes to pos, so the pointer does not move.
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
        // Each call builds a new channel, and all of them share this file's pointer.
        return new GeneralizedFileChannel(this);
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        dataIn.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        long pos = getFilePointer();
        // A negative count skips nothing, and the skip stops at the end of the file. Example: with
        // the pointer at 90 and length 100, skipBytes(20) seeks to 100 and returns 10.
        long newPos = Math.min(pos + Math.max(n, 0), length());
        seek(newPos);
        // The result is the distance actually moved, cast back to int. It fits because it is never
        // more than n.
        return (int) (newPos - pos);
    }

    public boolean readBoolean() throws IOException {
        return dataIn.readBoolean();
    }

    public byte readByte() throws IOException {
        return dataIn.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return dataIn.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return dataIn.readShort();
    }

    public int readUnsignedShort() throws IOException {
        return dataIn.readUnsignedShort();
    }

    public char readChar() throws IOException {
        return dataIn.readChar();
    }

    public int readInt() throws IOException {
        return dataIn.readInt();
    }

    public long readLong() throws IOException {
        return dataIn.readLong();
    }

    public float readFloat() throws IOException {
        return dataIn.readFloat();
    }

    public double readDouble() throws IOException {
        return dataIn.readDouble();
    }

    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        // End of file before any byte gives null. End of file after some bytes gives the line read
        // so far.
        int c = read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            // A carriage return ends the line. The next byte is read, and unless it is a line feed
            // the pointer is put back before it. Example: for ab, CR, cd the call returns ab and
            // leaves the pointer on c. For ab, CR, LF, cd it also returns ab with the pointer on
            // c.
            if (c == '\r') {
                long pos = getFilePointer();
                if (read() != '\n') {
                    seek(pos);
                }
                break;
            }
            // Each byte becomes one char from 0 to 255; no character decoding is done.
            sb.append((char) c);
            c = read();
        }
        return sb.toString();
    }

    public String readUTF() throws IOException {
        return dataIn.readUTF();
    }

    public void writeBoolean(boolean v) throws IOException {
        dataOut.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        dataOut.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        dataOut.writeShort(v);
    }

    public void writeChar(int v) throws IOException {
        dataOut.writeChar(v);
    }

    public void writeInt(int v) throws IOException {
        dataOut.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        dataOut.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        dataOut.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        dataOut.writeDouble(v);
    }

    public void writeBytes(String s) throws IOException {
        dataOut.writeBytes(s);
    }

    public void writeChars(String s) throws IOException {
        dataOut.writeChars(s);
    }

    public void writeUTF(String s) throws IOException {
        dataOut.writeUTF(s);
    }
}
