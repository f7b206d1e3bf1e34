package com.jaltalio.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/** An input stream whose close() leaves the wrapped stream open. */
public class IgnoreCloseInputStream extends FilterInputStream {
    public IgnoreCloseInputStream(InputStream in) {
        super(in);
    }

    public void close() {
    }
}
