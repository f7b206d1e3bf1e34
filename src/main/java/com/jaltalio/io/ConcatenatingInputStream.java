/*
 * Yields every byte of the first stream, then, once that stream reports end of stream and has been
 * closed, every byte of the second; only single-byte read is overridden.
 */
package com.jaltalio.io;

import java.io.IOException;
import java.io.InputStream;

public class ConcatenatingInputStream extends InputStream {

    public ConcatenatingInputStream(InputStream first, InputStream second) {
        this.first = first;
        this.second = second;
        onFirst = true;
    }

    public int read() throws IOException {
        if (onFirst) {
            int b = first.read();
            if (b == -1) {
                onFirst = false;
                first.close();
                return second.read();
            } else {
                return b;
            }
        } else {
            return second.read();
        }
    }

    public void close() throws IOException {
        // The finally block closes the second stream even if closing the first throws.
        try {
            first.close();
        } finally {
            second.close();
        }
    }

    InputStream first;

    InputStream second;

    boolean onFirst;
}
