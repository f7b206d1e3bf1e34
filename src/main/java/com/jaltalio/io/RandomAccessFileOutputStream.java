package com.jaltalio.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream that is based upon a RandomAccessFile.
 */
public class RandomAccessFileOutputStream extends OutputStream {
    private final GeneralizedRandomAccessFile file;

    private final byte[] buffer;

    private int bufferCount;

    private long bytesWritten;

    /**
     * Constructor. Appends to the end of the file.
     * 
     * @param file path of the file
     */
    public RandomAccessFileOutputStream(String file) throws IOException {
        this(file, -1, 16384);
    }

    /**
     * Constructor.
     * 
     * @param file @param position @param bufferSize
     */
    public RandomAccessFileOutputStream(String file, long position,
            int bufferSize) throws IOException {
        this(new NormalRandomAccessFile(file, "rw"), position, bufferSize);
    }

    /**
     * Constructor.
     * 
     * @param file @param position @param bufferSize
     */
    public RandomAccessFileOutputStream(RandomAccessFile file, long position,
            int bufferSize) throws IOException {
        this(new NormalRandomAccessFile(file, null, null), position, bufferSize);
    }

    /**
     * Constructor. A negative position appends to the end of the file.
     * 
     * @param file @param position @param bufferSize @throws IOException
     */
    public RandomAccessFileOutputStream(GeneralizedRandomAccessFile file,
            long position, int bufferSize) throws IOException {
        this.file = file;
        if (position < 0)
            file.seek(file.length());
        else
            file.seek(position);
        buffer = new byte[bufferSize];
    }

    /**
     * Write an individual character to the stream.
     * 
     * @throws IOException IOException if there is an error in writing to the
     *         stream.
     */
    @Override
    public void write(int b) throws IOException {
        if (bufferCount == buffer.length)
            flush();
        buffer[bufferCount++] = (byte) b;
        bytesWritten++;
    }

    /**
     * Write bytes from a byte array.
     * 
     * @param b bytes to write
     * @param off offset into the bytes array
     * @param len number of bytes to write
     * @throws IOException IOException if there is an error in writing to the
     *         stream.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (bufferCount + len < buffer.length) {
            System.arraycopy(b, off, buffer, bufferCount, len);
            bufferCount += len;
        } else {
            flush();
            file.write(b, off, len);
        }
        bytesWritten += len;
    }

    /**
     * Close the stream, ending the RandomAccessFileOutputStream.
     * 
     * @throws IOException if there is an error in closing the stream
     */
    @Override
    public void close() throws IOException {
        flush();
        file.close();
    }

    /**
     * Write the buffered data to the stream and reset the buffer.
     * 
     * @throws IOException if there is an error in writing the data
     */
    @Override
    public void flush() throws IOException {
        if (bufferCount > 0) {
            file.write(buffer, 0, bufferCount);
        }
        bufferCount = 0;
    }

    /**
     * The number of bytes written to this stream since construction.
     * 
     * @throws IOException
     */
    public long getBytesWritten() throws IOException {
        return this.bytesWritten;
    }
}
