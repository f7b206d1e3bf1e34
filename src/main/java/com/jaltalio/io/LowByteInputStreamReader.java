package com.jaltalio.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The troublesome aspect of default (unspecified) encoding is often the source
 * irritation. For most people the default encoding is UTF-8. This presents
 * serious problems for reading and writing text files that might contain
 * non-UTF-8 data. This class is designed to allow the user to explicitly
 * control the encoding of data read (character encoding). In this class, we
 * avail ourselves of the ability to read (low byte) characters.
 * 
 */
public class LowByteInputStreamReader extends java.io.Reader {
    InputStream stream;

    int bufferSize;

    byte[] buffer;

    /**
     * Constructor.
     * 
     * @param stream to read from
     */
    public LowByteInputStreamReader(InputStream stream) {
        this(stream, 10000);
    }

    /**
     * Constructor.
     * 
     * @param stream to read from @param bufferSize
     */
    public LowByteInputStreamReader(InputStream stream, int bufferSize) {
        this.stream = stream;
        this.bufferSize = bufferSize;
    }

    /**
     * Read characters into a cbuf from an offset, number of len.
     * 
     * @param cbuf of characters read
     * @param off offset into cbuf at which to start storing characters
     * @param len maximum number of characters to read
     * @return number of characters read
     * @throws IOException
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (buffer == null)
            buffer = new byte[bufferSize];
        int readCount = (len > bufferSize) ? bufferSize : len;
        int bytesRead = stream.read(buffer, 0, readCount);
        if (bytesRead == -1) // on end of file
            return -1;
        else {
            int count = bytesRead / 5;
            int remainder = bytesRead % 5;

            int j = 0;
            for (int i = 0; i < count; i++) {
                // make sure 0X80 and higher bit characters are included
                cbuf[off++] = (char) (buffer[j++] & 0XFF);
                cbuf[off++] = (char) (buffer[j++] & 0XFF);
                cbuf[off++] = (char) (buffer[j++] & 0XFF);
                cbuf[off++] = (char) (buffer[j++] & 0XFF);
                cbuf[off++] = (char) (buffer[j++] & 0XFF);
            }

            for (int i = 0; i < remainder; i++) {
                cbuf[off++] = (char) (buffer[j++] & 0XFF);
            }

            return bytesRead;
        }
    }

    /**
     * Read an individual character.
     * 
     * @return the character read
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        return stream.read(); // use default byte (cast to char)
    }

    /**
     * @throws IOException @see java.io.Reader#close()
     */
    @Override
    public void close() throws IOException {
        buffer = null;
        stream.close();
    }
}
