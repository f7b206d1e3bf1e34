package com.jaltalio.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The troublesome aspect of default (unspecified) encoding is often the source
 * irritation. For most people the default encoding is UTF-8. This presents
 * serious problems for reading and writing text files that might contain
 * non-UTF-8 data. This class is designed to allow the user to explicitly
 * control the encoding of data read (character encoding).
 * 
 */
public class ReaderLowByteInputStream extends InputStream {
    Reader reader;

    int bufferSize;

    char[] buffer;

    /**
     * Constructor.
     * 
     * @param reader
     */
    public ReaderLowByteInputStream(Reader reader) {
        this(reader, 300);
    }

    /**
     * Constructor.
     * 
     * @param reader to wrap
     * @param bufferSize to use for buffer of characters
     */
    public ReaderLowByteInputStream(Reader reader, int bufferSize) {
        this.reader = reader;
        this.bufferSize = bufferSize;
    }

    /**
     * Read up to len characters into b, keeping the low byte of each.
     * 
     * @param b Read characters into this array.
     * @param off Offset into the buffer
     * @param len Maximum number of bytes to read
     * @throws IOException
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (buffer == null)
            buffer = new char[bufferSize];
        int readCount = (len > bufferSize) ? bufferSize : len;
        int bytesRead = reader.read(buffer, 0, readCount);
        if (bytesRead == -1) // on end of file
            return -1;
        else {
            int count = bytesRead / 5;
            int remainder = bytesRead % 5;
            int j = 0;
            for (int i = 0; i < count; i++) {
                b[off++] = (byte) buffer[j++];
                b[off++] = (byte) buffer[j++];
                b[off++] = (byte) buffer[j++];
                b[off++] = (byte) buffer[j++];
                b[off++] = (byte) buffer[j++];
            }
            for (int i = 0; i < remainder; i++) {
                b[off++] = (byte) buffer[j++];
            }
            return bytesRead;
        }
    }

    /**
     * Read a single character from the reader, keeping only its low byte.
     * 
     * @return the character, a byte in the 0 to 255 range.
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        int c = reader.read();
        if (c == -1)
            return -1; // EOF
        return c & 0X000000FF;
    }

    /**
     * @throws IOException @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

}
