package com.jaltalio.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A GeneralizedRandomAccessFile backed by a Java RandomAccessFile.
 * <p>
 * Most operations directly call the corresponding method on the underlying
 * Java RandomAccessFile or its file channel. flush(boolean) does nothing.
 * <p>
 * A byte buffer is written by calling the write() method of the file channel
 * associated with the RandomAccessFile. The write() method is repeatedly called
 * until all the data in the ByteBuffer has been written to the file. A byte
 * buffer is read by a single call to the read() method of the file channel
 * associated with the RandomAccessFile, which may read less data than
 * requested.
 * 
 * @see java.io.RandomAccessFile
 * @see java.nio.channels.FileChannel
 */
public class NormalRandomAccessFile extends GeneralizedRandomAccessFile {
    RandomAccessFile file;

    /**
     * Constructor.
     */
    public NormalRandomAccessFile(String path, String mode)
            throws FileNotFoundException {
        super(path, mode);
        this.file = new RandomAccessFile(path, mode);
    }

    /**
     * Constructor.
     */
    public NormalRandomAccessFile(File file, String mode)
            throws FileNotFoundException {
        super(file.getPath(), mode);
        this.file = new RandomAccessFile(file, mode);
    }

    /**
     * Constructor.
     * 
     * @param file @param path @param mode
     */
    public NormalRandomAccessFile(RandomAccessFile file, String path, String mode) {
        super(path, mode);
        this.file = file;
    }

    /**
     * Sets the RandomAccessFile file.
     * 
     * @param file
     */
    public void setRandomAccessFile(RandomAccessFile file, String path,
            String mode) {
        this.file = file;
        setPath(path);
        setMode(mode);
    }

    /**
     * Gets the RandomAccessFile file.
     * 
     * @return RandomAccessFile.
     */
    public RandomAccessFile getRandomAccessFile() {
        return file;
    }

    /**
     * @param position @param size @param shared @throws IOException @see
     *        java.nio.channels.FileChannel#lock(long, long, boolean)
     */
    @Override
    public void lock(long position, long size, boolean shared)
            throws IOException {
        file.getChannel().lock(position, size, shared);
    }

    /**
     * @param position @param size @param shared @throws IOException @see
     *        java.nio.channels.FileChannel#tryLock(long, long, boolean)
     */
    @Override
    public void tryLock(long position, long size, boolean shared)
            throws IOException {
        file.getChannel().tryLock(position, size, shared);
    }

    /**
     * @throws IOException @see java.io.RandomAccessFile#read()
     */
    @Override
    public int read() throws IOException {
        return file.read();
    }

    /**
     * @param b @param off @param len @throws IOException @see
     *        java.io.RandomAccessFile#read(byte[],
     *        int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    /**
     * @param dst @param position Operation does not update file pointer.
     * @throws IOException @see
     *        java.nio.channels.FileChannel#read(java.nio.ByteBuffer, long)
     */
    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        return file.getChannel().read(dst, position);
    }

    /**
     * @param b @throws IOException @see
     *        java.io.RandomAccessFile#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    /**
     * @param b @param off @param len @throws IOException @see
     *        java.io.RandomAccessFile#write(byte[],
     *        int, int)
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    /**
     * @param src the buffer from which bytes are to be retrieved @return the
     *        number of bytes transferred. @throws IOException If some other
     *        I/O error occurs. @see java.nio.ByteBuffer
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        int sz = src.remaining();
        FileChannel channel = file.getChannel();
        for (int countDown = src.remaining(); countDown > 0; countDown -= channel
                .write(src)) {
        }
        return sz;
    }

    /**
     * @param src the buffer from which bytes are to be written. @param
     *        position the position within the file at which the transfer is to
     *        begin. @return the number of bytes transferred. @throws IOException
     *        If some other I/O error occurs. @throws IllegalArgumentException
     *             If the preconditions on the method do not hold. @throws
     *             NonWritableChannelException If this channel was not opened for
     *             writing. @throws ClosedChannelException If this channel is
     *             closed. @throws AsynchronousCloseException If another thread
     *             closes this channel while the write operation is in progress
     *             @see java.nio.ByteBuffer
     */
    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        int sz = src.remaining();
        FileChannel channel = file.getChannel();
        int countDown = src.remaining();
        while (countDown > 0) {
            int written = channel.write(src, position);
            countDown -= written;
            position += written;
        }
        return sz;
    }

    /**
     * @param pos @throws IOException @see java.io.RandomAccessFile#seek(long)
     */
    @Override
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    /**
     * @throws IOException @see java.io.RandomAccessFile#getFilePointer()
     */
    @Override
    public long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    /**
     * @throws IOException @see java.io.RandomAccessFile#length()
     */
    @Override
    public long length() throws IOException {
        return file.length();
    }

    /**
     * @param newLength @throws IOException @see
     *        java.io.RandomAccessFile#setLength(long)
     */
    @Override
    public void setLength(long newLength) throws IOException {
        file.setLength(newLength);
    }

    /**
     * @return channel @see java.io.RandomAccessFile#getChannel()
     */
    @Override
    public FileChannel getChannel() {
        return file.getChannel();
    }

    /**
     * @throws IOException @see java.io.RandomAccessFile#close()
     */
    @Override
    public void close() throws IOException {
        file.close();
    }

    /**
     * @throws IOException @see java.io.FileDescriptor#sync()
     */
    @Override
    public void sync() throws IOException {
        file.getFD().sync();
    }

    /**
     * @param metaData @throws IOException @see
     *        java.nio.channels.FileChannel#force(boolean)
     */
    @Override
    public void force(boolean metaData) throws IOException {
        file.getChannel().force(metaData);
    }

    /**
     * Does nothing; writes go directly to the underlying file.
     * 
     * @param metaData @throws IOException
     */
    @Override
    public void flush(boolean metaData) throws IOException {
    }
}
