/*
 * Decodes HTTP chunked transfer coding from an underlying stream. Each chunk starts with a header
 * line giving its length in hex. Reads deliver data only from the current chunk, then check the CR
 * LF after it and parse the next header. chunkRemaining counts the bytes left in the current
 * chunk. streamRemaining keeps the last header's size, so it becomes zero only at the zero-length
 * final chunk, which ends the stream.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends GeneralizedDataInputStream {

    public ChunkedInputStream(InputStream in) throws IOException {
        super(in);
        streamRemaining = chunkRemaining = readChunkSize(true);
    }

    public int read() throws IOException {
        if (read(oneByte, 0, 1) == -1)
            return -1;
        return oneByte[0] & 255;
    }

    public int read(byte buf[], int off, int len) throws IOException {
        if (off < 0)
            throw new IndexOutOfBoundsException("off < 0");
        if (len < 0)
            throw new IndexOutOfBoundsException("len < 0");
        if (off + len > buf.length)
            throw new IndexOutOfBoundsException("off + len > buf.length");
        if (len == 0)
            return 0;
        if (streamRemaining == 0L)
            return -1;
        if (chunkRemaining == 0L) {
            if (getIn().read() != 13)
                throw new IOException("No \\r after chunk");
            if (getIn().read() != 10)
                throw new IOException("No \\n after chunk");
            streamRemaining = chunkRemaining = readChunkSize(false);
        }
        if (streamRemaining == 0L)
            return -1;
        // Returns at most the rest of the current chunk, so a call can yield fewer than len bytes
        // even mid-stream.
        long available = Math.min(chunkRemaining, len);
        if (available == 0L)
            throw new IOException("available = 0");
        int bytesRead = getIn().read(buf, off, (int) available);
        if (bytesRead == -1)
            throw new IOException("InputStream termination inside chunk");
        chunkRemaining -= bytesRead;
        return bytesRead;
    }

    /**
     * Accumulates the leading hex digits up to the first other character and ignores the rest of
     * the line up to CR, which must be followed by LF; "1a;x=y\r\n" gives 26.
     */
    private long readChunkSize(boolean allowTermination) throws IOException {
        long size = 0L;
        boolean needToContinue = true;
        int ch;
        while ((ch = getIn().read()) != -1) {
            if (ch == 13) {
                if (getIn().read() != 10)
                    throw new IOException("missing \\n after chunk length");
                return size;
            }
            if (needToContinue && isHexDigit(ch))
                size = (size << 4) + hexDigitValue(ch);
            else
                needToContinue = false;
        }
        // Only the first header may hit end of stream, which then reads as size 0 and leaves an
        // empty body.
        if (allowTermination)
            return 0L;
        throw new IOException("Early termination reading chunk length");
    }

    public void close() throws IOException {
        // Drains the rest of the body before closing the underlying stream.
        byte waste[] = new byte[1000];
        while (read(waste) != -1) ;
        getIn().close();
    }

    private final byte oneByte[] = new byte[1];

    private long chunkRemaining;

    private long streamRemaining;

    private static boolean isHexDigit(int ch) {
        return ch >= 48 && ch <= 57 || ch >= 97 && ch <= 102 || ch >= 65 && ch <= 70;
    }

    private static int hexDigitValue(int ch) {
        if (ch >= 48 && ch <= 57)
            return ch - 48;
        if (ch >= 97 && ch <= 102)
            return (ch - 97) + 10;
        if (ch >= 65 && ch <= 70)
            return (ch - 65) + 10;
        return 0;
    }
}
