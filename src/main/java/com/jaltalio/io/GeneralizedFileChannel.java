/*
 * Exposes a GeneralizedRandomAccessFile through the FileChannel API by passing each call on to the
 * file. The channel keeps no position of its own. Position, the relative reads and writes, and
 * truncate all use the file's pointer, so moving one moves the other. Closing the channel does
 * nothing to the file. A lock request goes to the file's lock or tryLock before a StubFileLock is
 * returned.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A FileChannel over a GeneralizedRandomAccessFile: reads, writes, position,
 * size, truncate and force map onto the file; locks are taken through the
 * file's lock/tryLock and answered with a StubFileLock.
 */
public class GeneralizedFileChannel extends FileChannel {
    private final GeneralizedRandomAccessFile file;

    public GeneralizedFileChannel(GeneralizedRandomAccessFile file) {
        this.file = file;
    }

    public int read(ByteBuffer dst) throws IOException {
        return file.read(dst);
    }

    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        long total = 0;
        // Buffers are filled in order. The method returns -1 only when the first buffer meets end
        // of file; otherwise it returns the count read so far. Example: 10 bytes go into
        // dsts[offset], then end of file is reached, and the method returns 10.
        for (int i = offset; i < offset + length; i++) {
            int n = file.read(dsts[i]);
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    public int write(ByteBuffer src) throws IOException {
        return file.write(src);
    }

    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++) {
            total += file.write(srcs[i]);
        }
        return total;
    }

    public long position() throws IOException {
        return file.getFilePointer();
    }

    public FileChannel position(long newPosition) throws IOException {
        file.seek(newPosition);
        return this;
    }

    public long size() throws IOException {
        return file.length();
    }

    public FileChannel truncate(long size) throws IOException {
        // The file only ever shrinks here. With length 100, truncate(200) leaves it at 100, while
        // truncate(50) cuts it to 50.
        if (size < file.length()) {
            file.setLength(size);
        }
        // The pointer is clamped after the resize. A pointer at 80 moves to 50 after truncate(50)
        // but stays at 80 after truncate(200).
        if (file.getFilePointer() > size) {
            file.seek(size);
        }
        return this;
    }

    public void force(boolean metaData) throws IOException {
        file.force(metaData);
    }

    public long transferTo(long position, long count, WritableByteChannel target) {
        throw new UnsupportedOperationException();
    }

    public long transferFrom(ReadableByteChannel src, long position, long count) {
        throw new UnsupportedOperationException();
    }

    public int read(ByteBuffer dst, long position) throws IOException {
        return file.read(dst, position);
    }

    public int write(ByteBuffer src, long position) throws IOException {
        return file.write(src, position);
    }

    public MappedByteBuffer map(MapMode mode, long position, long size) {
        throw new UnsupportedOperationException();
    }

    public FileLock lock(long position, long size, boolean shared) throws IOException {
        file.lock(position, size, shared);
        // A new lock object is returned whenever file.lock returns without throwing.
        return new StubFileLock(this, position, size, shared);
    }

    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        file.tryLock(position, size, shared);
        return new StubFileLock(this, position, size, shared);
    }

    protected void implCloseChannel() {
    }
}
