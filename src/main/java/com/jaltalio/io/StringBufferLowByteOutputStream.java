package com.jaltalio.io;

import java.io.OutputStream;

/**
 * Collects written bytes into a StringBuffer, one character per byte, so each
 * character has a value of 255 or lower.
 * <p>
 * Single bytes are staged in a fixed-size char array of 50 entries before
 * being appended to the StringBuffer.
 * 
 */
public class StringBufferLowByteOutputStream extends OutputStream {
    private StringBuffer buffer;

    private char[] chunk;

    private int chunkCount;

    public StringBufferLowByteOutputStream(int capacity) {
        buffer = new StringBuffer(capacity);
        chunk = new char[50];
    }

    @Override
    public void write(int b) {
        if (chunkCount >= chunk.length) {
            buffer.append(chunk, 0, chunk.length);
            chunkCount = 0;
        }
        chunk[chunkCount++] = (char) (b & 0xff);// just preserve lower byte
    }

    @Override
    public void write(byte[] barray, int off, int length) {
        // first clear out what's already there
        buffer.append(chunk, 0, chunkCount);
        chunkCount = 0;
        // now write the current buffer
        while (true) {
            int count = Math.min(length, chunk.length);
            if (count <= 0)
                break;
            copyBytesToChars(barray, off, chunk, 0, count);
            buffer.append(chunk, 0, count);
            length -= count;
            off += count;
        }
    }

    /**
     * Copy bytes into chars, keeping each byte unsigned.
     */
    private void copyBytesToChars(byte[] source, int srcOffset, char[] dest,
            int destOffset, int length) {
        int maxCount = srcOffset + length;
        for (int i = srcOffset; i < maxCount; i++)
            dest[destOffset++] = (char) (source[i] & 0XFF);
    }

    @Override
    public void close() {
        buffer = null;
        chunk = null;
    }

    @Override
    public String toString() {
        // first clear out what chunk holds
        if (chunkCount > 0) {
            buffer.append(chunk, 0, chunkCount);
            chunkCount = 0;
        }
        return buffer.toString();
    }
}
