/*
 * Writes the DataOutput primitives big-endian onto a wrapped OutputStream, one byte at a time
 * through this.write(int), so a subclass that overrides write sees every encoded byte. The wider
 * writers are built on the narrower ones: writeLong calls writeInt twice, writeInt calls
 * writeShort twice, and writeShort emits the high byte, then the low. Each byte passed on is
 * carried in a full int, and under the OutputStream contract only its low 8 bits are written.
 */
package com.jaltalio.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream over another that also writes the DataOutput types. Every
 * DataOutput method goes through this.write(), so that a subclass sees every
 * byte.
 */
public class GeneralizedDataOutputStream extends OutputStream implements DataOutput {
    private final OutputStream out;

    public GeneralizedDataOutputStream(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOut() {
        return out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** Flushes, then closes the wrapped stream. */
    public void close() throws IOException {
        flush();
        out.close();
    }

    public void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException {
        write(v);
    }

    public void writeShort(int v) throws IOException {
        // Example: writeShort(0x1234) passes 0x12, then 0x1234, of which only 0x34 is written, so
        // writeInt(0x12345678) puts out the bytes 12 34 56 78.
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
        // The string is encoded into a buffer first, so an encoding failure such as more than
        // 65535 encoded bytes throws before any byte reaches this stream. The result then goes
        // through write(byte[]), which calls write(b, off, len).
        new DataOutputStream(bytes).writeUTF(s);
        write(bytes.toByteArray());
    }
}
