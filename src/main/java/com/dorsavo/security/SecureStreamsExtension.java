package com.dorsavo.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A class to define a generic extension with a type, a critical flag, a name
 * and a generic byte-array value.
 */
public class SecureStreamsExtension {

    private int type;
    private boolean critical;
    private String name;
    private byte[] value;

    /**
     * Create an empty SecureStreamsExtension
     */
    public SecureStreamsExtension() {
        super();
    }

    /**
     * Create a SecureStreamsExtension with the given values
     * 
     * @param type
     *            The type
     * @param critical
     *            Whether the extension is critical
     * @param name
     *            The name
     * @param value
     *            The value
     */
    public SecureStreamsExtension(int type, boolean critical, String name, byte[] value) {
        super();
        this.type = type;
        this.critical = critical;
        this.name = name;
        this.value = value;
    }

    /**
     * Read this SecureStreamsExtension from a stream.
     * 
     * @param in
     *            The input stream
     * @return this SecureStreamsExtension
     */
    public SecureStreamsExtension readFrom(DataInput in) throws IOException {
        // Wire format: int type, boolean critical, modified-UTF name, int length, value bytes. It
        // must stay in step with writeTo.
        this.type = in.readInt();
        this.critical = in.readBoolean();
        this.name = in.readUTF();
        int length = in.readInt();
        if (length < 0)
            throw new IOException("negative extension value length: " + length);
        this.value = readBytes(in, length);
        return this;
    }

    /**
     * The buffer starts at no more than 8192 bytes and doubles up to length, so a corrupt huge
     * length fails at end of stream instead of allocating it all at once. For example, length
     * 20000 grows 8192, 16384, 20000. Length 0 returns an empty array.
     */
    private static byte[] readBytes(DataInput in, int length) throws IOException {
        byte[] bytes = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length) {
            if (read == bytes.length)
                bytes = Arrays.copyOf(bytes, (int) Math.min(length, 2L * bytes.length));
            int n = bytes.length - read;
            in.readFully(bytes, read, n);
            read += n;
        }
        return bytes;
    }

    /**
     * Write this SecureStreamsExtension to a stream.
     * 
     * @param out
     *            The output stream
     * @return this SecureStreamsExtension
     */
    public SecureStreamsExtension writeTo(DataOutput out) throws IOException {
        out.writeInt(type);
        out.writeBoolean(critical);
        out.writeUTF(name);
        // Both name and value must be set. The no-argument constructor leaves them null.
        out.writeInt(value.length);
        out.write(value);
        return this;
    }

    /**
     * Get the type
     * 
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Get whether the extension is critical
     * 
     * @return true if the extension is critical
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Get the name
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the value
     * 
     * @return the arbitrary byte-array value
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * The equals method, overridden as required.
     */
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof SecureStreamsExtension))
            return false;
        SecureStreamsExtension sseThat = (SecureStreamsExtension) that;
        return this.type == sseThat.type && this.critical == sseThat.critical && this.name.equals(sseThat.name)
                && Arrays.equals(this.value, sseThat.value);
    }

    /**
     * The hashCode method, overridden as required.
     */
    @Override
    public int hashCode() {
        // Combines the same fields equals compares, with value by content, so equal extensions
        // hash alike.
        return type ^ (critical ? 0 : 1) ^ name.hashCode() ^ Arrays.hashCode(value);
    }
}
