/*
 * Encodes written bytes with HTTP chunked transfer coding. Bytes collect in buf, and each chunk is
 * sent as its length in lowercase hex, CR LF, the data and CR LF. A full buffer is sent only when
 * more data arrives or on flush or close. close then writes a '0' length line and closes the
 * underlying stream.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ChunkedOutputStream extends GeneralizedDataOutputStream {

    public static final int DEFAULT_CHUNK_LENGTH = 4096;

    private final byte buf[];

    private int count;

    private int offset;

    private boolean closed;

    private byte oneByte[] = new byte[1];

    public ChunkedOutputStream(OutputStream out) {
        super(out);
        buf = new byte[DEFAULT_CHUNK_LENGTH];
    }

    public ChunkedOutputStream(OutputStream out, int bufLength) {
        super(out);
        buf = new byte[bufLength];
        // Zero would leave no room for data, so write could never make progress.
        if (bufLength == 0)
            throw new IllegalArgumentException("ChunkedOutputStream bufLength == 0");
    }

    public void write(int b) throws IOException {
        oneByte[0] = (byte) b;
        write(oneByte, 0, 1);
    }

    public void write(byte buffer[], int start, int length) throws IOException {
        if (length < 0)
            throw new IOException("len negative: " + length);
        if (start < 0)
            throw new IOException("off negative: " + start);
        if (start + length > buffer.length)
            throw new IOException("output buf too short for off + len: " + length + " off: " + start);
        if (closed)
            throw new IOException("Write to a closed stream");
        // For 10000 bytes with the default 4096-byte buffer, two chunks headed "1000" go out and
        // 1808 bytes stay buffered until a later write, flush or close.
        while (length > 0) {
            if (count >= buf.length)
                writeChunk();
            int readLength = Math.min(length, buf.length - offset - count);
            System.arraycopy(buffer, start, buf, offset + count, readLength);
            count += readLength;
            length -= readLength;
            start += readLength;
        }
    }

    private void writeChunk() throws IOException {
        getOut().write(Integer.toHexString(count).getBytes(StandardCharsets.US_ASCII));
        getOut().write(13);
        getOut().write(10);
        getOut().write(buf, offset, count);
        count = 0;
        offset = 0;
        getOut().write(13);
        getOut().write(10);
    }

    /**
     * Any partial buffer is sent as its own chunk, so frequent flushes produce small chunks; after
     * close this does nothing.
     */
    public void flush() throws IOException {
        if (closed)
            return;
        if (count > 0)
            writeChunk();
        getOut().flush();
    }

    public void close() throws IOException {
        if (closed)
            return;
        if (count > 0)
            writeChunk();
        getOut().write(48);
        getOut().write(13);
        getOut().write(10);
        closed = true;
        getOut().close();
    }
}
