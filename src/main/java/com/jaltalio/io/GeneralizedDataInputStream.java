/*
 * Implements DataInput in big-endian order over a wrapped InputStream, so a subclass that
 * overrides read() or read(byte[], int, int) sees each byte the typed reads consume. Multi-byte
 * values are built from readByteOrEOF, which turns end of stream into EOFException, while readLine
 * returns null at end of stream and readUTF hands the modified UTF-8 decoding to
 * DataInputStream.readUTF with this stream as its source.
 */
package com.jaltalio.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over another that also reads the DataInput types. Every
 * DataInput method goes through this.read(), so that a subclass sees every
 * byte.
 */
public class GeneralizedDataInputStream extends InputStream implements DataInput {
    private final InputStream in;

    public GeneralizedDataInputStream(InputStream in) {
        this.in = in;
    }

    public InputStream getIn() {
        return in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    /** Reads and drops everything up to the end of the stream. */
    public void readToEOF(int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];
        // Only a return of -1 ends the loop; a read of 0 bytes simply reads again.
        while (read(buf, 0, bufferSize) >= 0) {
        }
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        // A single read may return fewer bytes than asked, so it loops until len bytes are in; end
        // of stream midway throws EOFException, with the bytes read so far already in b.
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
        int skipped = 0;
        // Reads byte by byte instead of calling skip, so a subclass sees skipped bytes too; at end
        // of stream it stops early and returns a count below n.
        while (skipped < n && read() >= 0) {
            skipped++;
        }
        return skipped;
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
        // The left operand is evaluated first, so the first byte is the high one: bytes 0x12, 0x34
        // give 0x1234.
        return (readByteOrEOF() << 8) | readByteOrEOF();
    }

    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    public int readInt() throws IOException {
        // Shifting the first half left 16 can set the sign bit, so bytes FF FF FF FE give -2.
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readLong() throws IOException {
        // The mask stops the low half's sign from filling the high 32 bits; without it, a low half
        // of -1 would make the whole result -1.
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /** Reads up to a line feed; a carriage return before it is dropped. */
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c = read();
        // Null comes only when the stream ends before any byte; an empty line gives "".
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                // Each byte becomes one char from U+0000 to U+00FF, with no charset decoding.
                sb.append((char) c);
            }
            c = read();
        }
        return sb.toString();
    }

    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }
}
