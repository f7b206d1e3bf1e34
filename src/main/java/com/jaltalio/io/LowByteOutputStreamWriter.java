package com.jaltalio.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The troublesome aspect of default (unspecified) encoding is often the source
 * irritation. For most people the default encoding is UTF-8. This presents
 * serious problems for reading and writing text files that might contain
 * non-UTF-8 data. This class is designed to allow the user to explicitly
 * control the encoding of data read (character encoding). In this class, we
 * avail ourselves of the ability to write (low byte) characters.
 * 
 */
public class LowByteOutputStreamWriter extends java.io.Writer {

    OutputStream out;

    byte[] buffer;

    int bufferSize;

    /**
     * Constructor.
     * 
     * @throws IOException
     */
    public LowByteOutputStreamWriter(OutputStream out) throws IOException {
        this(out, 10000);
    }

    /**
     * Constructor.
     * 
     * @throws IOException
     */
    public LowByteOutputStreamWriter(OutputStream out, int bufferSize)
            throws IOException {
        this.out = out;
        this.bufferSize = bufferSize;
    }

    /**
     * Write len number of characters from a buffer into the output stream.
     * 
     * @param cbuf buffer from which characters will be written
     * @param off offset within cbuf of the first character to write
     * @param len number of characters to write
     * @throws IOException
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (buffer == null)
            buffer = new byte[bufferSize];
        int count;
        while (len > 0) {
            count = len > bufferSize ? bufferSize : len;
            int five = count / 5;
            int rem = count % 5;
            int j = 0;
            for (int i = 0; i < five; i++) {
                buffer[j++] = (byte) cbuf[off++];
                buffer[j++] = (byte) cbuf[off++];
                buffer[j++] = (byte) cbuf[off++];
                buffer[j++] = (byte) cbuf[off++];
                buffer[j++] = (byte) cbuf[off++];
            }
            for (int i = 0; i < rem; i++)
                buffer[j++] = (byte) cbuf[off++];

            out.write(buffer, 0, count);

            len -= count;
        }
    }

    /**
     * Write a single character to the stream.
     * 
     * @param c character to be written
     * @throws IOException
     */
    public void write(char c) throws IOException {
        out.write(c);
    }

    /**
     * Write a portion of a String into the output stream.
     * 
     * @param str String to be written
     * @param off offset within str of the first character to write
     * @param len number of characters to write
     * @throws IOException
     */
    @Override
    public void write(String str, int off, int len) throws IOException {
        int maxOff = off + len;
        for (int i = off; i < maxOff; i++)
            out.write((byte) str.charAt(i));
    }

    /**
     * @throws IOException @see java.io.Writer#flush()
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * @throws IOException @see java.io.Writer#close()
     */
    @Override
    public void close() throws IOException {
        buffer = null;
        out.close();
    }

}
