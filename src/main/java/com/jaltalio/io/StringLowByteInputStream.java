package com.jaltalio.io;

/**
 * Reads characters from a string ignoring the upper byte of each character. The
 * class only reads characters of value 255 or lower.
 * 
 */
public class StringLowByteInputStream extends java.io.InputStream {

    String string;

    int position;

    /**
     * Constructor.
     * 
     * @param s String serving as input/source of data
     */
    public StringLowByteInputStream(String s) {
        if (s == null)
            throw new NullPointerException("null String parameter");
        this.string = s;
    }

    /**
     * Read a byte. Only preserve lower byte.
     * 
     * @return the byte
     */
    @Override
    public int read() {
        if (position >= string.length())
            return -1; // EOF
        return string.charAt(position++) & 0xFF;
    }
}
