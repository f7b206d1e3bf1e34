package com.jaltalio.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An output stream whose close() flushes and leaves the wrapped stream open. */
public class IgnoreCloseOutputStream extends FilterOutputStream {
    public IgnoreCloseOutputStream(OutputStream out) {
        super(out);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        flush();
    }
}
