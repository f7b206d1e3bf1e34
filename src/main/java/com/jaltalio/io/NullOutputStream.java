package com.jaltalio.io;

/**
 * An extremely fast OutputStream that merely discards data.
 * 
 */
public class NullOutputStream extends java.io.OutputStream {
    @Override
    public void write(int b) {
        /* Do Nothing */
    }

    @Override
    public void write(byte[] b, int off, int len) {
        /* Do Nothing */
    }
}
