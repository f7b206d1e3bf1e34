package com.dorsavo.security;

/**
 * Superclass for a setter for byte arrays.
 */
public abstract class ByteArraySetter {
    /**
     * Receives a byte array. This type sets no rule on null or copying.
     */
    public abstract void set(byte[] value);
}
