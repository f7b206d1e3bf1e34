package com.jaltalio.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An input stream that is based upon a RandomAccessFile.
 * 
 */
public class RandomAccessFileInputStream extends java.io.InputStream {
    // default buffer length.
    public static final int DEFAULT_BUFFER_LENGTH = 16384;

    // From where in the file to start reading.
    private final long fileOffset;

    // Buffer into which to read the random access file.
    private final byte[] buffer;

    // position is thefile offset from which to read into the buffer
    private long position;

    // fileBytesRemaining is the number of bytes in the file we have to read
    // until the end of the stream.
    private long fileBytesRemaining;

    // The file to read.
    private GeneralizedRandomAccessFile file;

    // bufferPos is the position within the buffer from which to read.
    private int bufferPos;

    // bufferAvailable is the number of bytes are remaining in the buffer.
    private int bufferAvailable; // = 0 initially.

    /**
     * Constructor.
     * 
     * @param file @param fileOffset @param fileBytesRemaining
     */
    public RandomAccessFileInputStream(GeneralizedRandomAccessFile file,
                                       long fileOffset, long fileBytesRemaining) throws IOException {
        this(file, fileOffset, fileBytesRemaining, DEFAULT_BUFFER_LENGTH);
    }

    /**
     * Constructor.
     * 
     * @param file @param fileOffset
     */
    public RandomAccessFileInputStream(GeneralizedRandomAccessFile file,
            long fileOffset) throws IOException {
        this(file, fileOffset, file.length() - fileOffset, DEFAULT_BUFFER_LENGTH);
    }

    /**
     * Constructor.
     * 
     * @param file @param fileOffset @param fileBytesRemaining @param
     *        bufferLength
     */
    public RandomAccessFileInputStream(RandomAccessFile file, long fileOffset,
                                       long fileBytesRemaining, int bufferLength) throws IOException {
        this(new NormalRandomAccessFile(file, null, null), fileOffset,
                fileBytesRemaining, bufferLength);
    }

    /**
     * Constructor.
     * 
     * @param file @param fileOffset @param fileBytesRemaining
     */
    public RandomAccessFileInputStream(RandomAccessFile file, long fileOffset,
                                       long fileBytesRemaining) throws IOException {
        this(new NormalRandomAccessFile(file, null, null), fileOffset,
                fileBytesRemaining, DEFAULT_BUFFER_LENGTH);
    }

    /**
     * Constructor.
     * 
     * @param file @param fileOffset
     */
    public RandomAccessFileInputStream(RandomAccessFile file, long fileOffset)
            throws IOException {
        this(new NormalRandomAccessFile(file, null, null), fileOffset,
                file.length() - fileOffset, DEFAULT_BUFFER_LENGTH);
    }

    /**
     * Constructor.
     * 
     * @param file
     */
    public RandomAccessFileInputStream(RandomAccessFile file)
            throws IOException {
        this(new NormalRandomAccessFile(file, null, null), 0, file.length(),
                DEFAULT_BUFFER_LENGTH);
    }

    /**
     * Constructor.
     * 
     * @param file @param fileOffset @param fileBytesRemaining @param
     *        bufferLength @throws IOException
     */
    public RandomAccessFileInputStream(GeneralizedRandomAccessFile file,
                                       long fileOffset, long fileBytesRemaining, int bufferLength)
            throws IOException {
        this.file = file;
        this.fileOffset = fileOffset;
        this.position = fileOffset;
        this.fileBytesRemaining = fileBytesRemaining;
        buffer = new byte[bufferLength];
        if (fileOffset > getLength()) {
            throw new EOFException("fileOff > file length" + ": fileOff="
                    + fileOffset + " file length=" + getLength());
        }
        if (fileOffset + fileBytesRemaining > getLength()) {
            throw new EOFException("fileOff + fileBytesRemaining > file length"
                    + ": fileOff=" + fileOffset + " fileBytesRemaining="
                    + fileBytesRemaining + " file length=" + getLength());
        }
    }

    /**
     * Set the random access file.
     * 
     * @param file
     */
    public void setRandomAccessFile(RandomAccessFile file) {
        this.file = new NormalRandomAccessFile(file, null, null);
        this.bufferPos = 0;
        this.bufferAvailable = 0;
    }

    /**
     * Set the random access file.
     * 
     * @param file
     */
    public void setRandomAccessFile(GeneralizedRandomAccessFile file) {
        this.file = file;
        this.bufferPos = 0;
        this.bufferAvailable = 0;
    }

    /**
     * Seek to a new position from which to read in the file.
     * 
     * @param ipStream the position to seek to in the file
     */
    public void seek(long ipStream) throws IOException {
        this.position = ipStream;
        this.bufferPos = 0;
        this.bufferAvailable = 0;
        if (ipStream > getLength()) {
            throw new EOFException("fileOff > file length" + ": fileOff="
                    + ipStream + " file length=" + getLength());
        }
    }

    /**
     * Set the number of bytes to read from the stream.
     * 
     * @param fileBytesRemaining IOException for position set past end of file
     */
    public void setFileBytesRemaining(long fileBytesRemaining)
            throws IOException {
        this.fileBytesRemaining = fileBytesRemaining;
        if (position + fileBytesRemaining > getLength()) {
            throw new EOFException("fileOff + fileBytesRemaining > file length"
                    + ": fileOff=" + position + " fileBytesRemaining="
                    + fileBytesRemaining + " file length=" + getLength());
        }
    }

    /**
     * Return the length of the underlying file.
     * 
     * @return long the length of the file IOException if there is a problem
     *         getting length of the file
     */
    public long getLength() throws IOException {
        return this.file.length();
    }

    /**
     * Read the next character from the stream.
     * 
     * @return int holding the next character from the stream. Return a -1 at
     *         the end of the stream IOException If a read error occurs.
     */
    @Override
    public int read() throws IOException {
        if (bufferAvailable == 0) {
            fillBuffer();
        }
        if (bufferAvailable == 0) {
            return -1; // end of file
        } else {
            bufferAvailable--;
            int i = buffer[bufferPos++] & 0XFF; // stick with unsigned byte
            return i;
        }
    }

    /**
     * Read bytes into a byte array.
     * 
     * @param b array into which the data is read, off - offset into the
     *        byte array, len - maximum number of bytes to read @return int the
     *        number of bytes that are actually read from the stream IOException
     *        if there is a problem in reading the stream
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (bufferAvailable == 0) {
            fillBuffer();
        }
        if (bufferAvailable == 0) {
            return -1; // end of file
        } else {
            int readCount = (len < bufferAvailable) ? len : bufferAvailable;
            System.arraycopy(buffer, bufferPos, b, off, readCount);
            bufferPos += readCount;
            bufferAvailable -= readCount;
            return readCount;
        }
    }

    /**
     * Return the number of bytes read from this stream, up to, and including
     * the last read() call.
     * 
     * @return A count of bytes from this stream read so far.
     */
    public long getBytesRead() {
        return this.position - this.bufferAvailable - this.fileOffset;
    }

    /**
     * Fill the buffer from the current position, reading at most
     * fileBytesRemaining bytes and at most buffer.length bytes.
     * 
     * @throws IOException
     */
    private void fillBuffer() throws IOException {
        // seek to position in file
        file.seek(position);

        int readCount = 0;
        long remaining = this.fileBytesRemaining;
        if (remaining > buffer.length)
            remaining = buffer.length;

        readCount = file.read(buffer, 0, (int) remaining);

        if (readCount == -1) {
            bufferPos = 0;
            bufferAvailable = 0;
        } else {
            position += readCount;
            this.fileBytesRemaining -= readCount;
            bufferPos = 0;
            bufferAvailable = readCount;
        }
    }

    /**
     * Close the stream, ending the RandomAccessFileInputStream. IOException If
     * a error occurs.
     */
    @Override
    public void close() throws IOException {
        file.close();
    }
}
