/*
 * Exposes a slice of a BufferedRandomAccessFile as an InputStream. The file is sought to fileOff
 * when the stream is built or retargeted. Reads then stop after bytesRemaining bytes or at end of
 * file. fileOff advances with every byte delivered, so swapping in another file resumes at the
 * same offset.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.io.InputStream;

public class BufferedRandomAccessFileInputStream extends InputStream {

    private BufferedRandomAccessFile file;

    private long fileOff;

    private long bytesRemaining;

    public BufferedRandomAccessFileInputStream(BufferedRandomAccessFile file, long fileOff, long bytesRemaining) throws IOException {
        this.file = file;
        this.fileOff = fileOff;
        this.bytesRemaining = bytesRemaining;
        file.seek(fileOff);
    }

    public void setBufferedRandomAccessFile(BufferedRandomAccessFile file) throws IOException {
        this.file = file;
        file.seek(fileOff);
    }

    public void setFileOff(long fileOff) throws IOException {
        this.fileOff = fileOff;
        file.seek(fileOff);
    }

    /**
     * Only resets the limit; the file position is left as it is.
     */
    public void setFileBytesRemaining(long bytesRemaining) {
        this.bytesRemaining = bytesRemaining;
    }

    public int read() throws IOException {
        if (bytesRemaining == 0L)
            return -1;
        int singleByte = file.read();
        if (singleByte == -1)
            return -1;
        fileOff++;
        bytesRemaining--;
        return singleByte;
    }

    public int read(byte buffer[], int offset, int length) throws IOException {
        if (bytesRemaining == 0L)
            return -1;
        // Caps the request at the bytes left in the slice, so the int cast never exceeds length.
        long bytesToRead = bytesRemaining < ((long) (length)) ? bytesRemaining : (long) length;
        int bytesRead = file.read(buffer, offset, (int) bytesToRead);
        if (bytesRead == -1)
            return -1;
        fileOff += bytesRead;
        bytesRemaining -= bytesRead;
        return bytesRead;
    }
}
