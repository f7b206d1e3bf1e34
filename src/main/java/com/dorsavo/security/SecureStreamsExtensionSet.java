package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;
import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of SecureStreamsExtensions, each with a type, a critical flag, a name
 * and a byte-array value, read and written as one hashed block.
 * 
 * The caller is responsible for decoding and especially encoding the value.
 */
public class SecureStreamsExtensionSet implements Iterable<SecureStreamsExtension> {

    private final ArrayList<SecureStreamsExtension> settings = new ArrayList<>();

    /**
     * Create a SecureStreamsExtensionSet
     */
    public SecureStreamsExtensionSet() {
        super();
    }

    /**
     * Read extensions from a stream and add them to this set.
     * 
     * @param in
     *            The input stream
     * @return this SecureStreamsExtensionSet
     */
    public SecureStreamsExtensionSet readFrom(GeneralizedDataInputStream in) throws IOException {
        // The whole list is one hashed block: a count, then each extension in writeTo format.
        HashedBlock hashedBlock = new HashedBlock();
        hashedBlock.readFrom(in, "error reading extensions of encrypted stream");
        GeneralizedDataInputStream newIn = hashedBlock.getInputStream();
        // A count of zero or less reads no entries.
        int count = newIn.readInt();
        for (int i = 0; i < count; i++) {
            SecureStreamsExtension setting = new SecureStreamsExtension().readFrom(newIn);
            // Entries are appended to any already present. The set is not cleared first.
            this.settings.add(setting);
        }
        return this;
    }

    /**
     * Write this SecureStreamsExtensionSet to a stream.
     * 
     * @param out
     *            The output stream
     * @return this SecureStreamsExtensionSet
     */
    public SecureStreamsExtensionSet writeTo(OutputStream out) throws IOException {
        // Entries are built into the in-memory block first, then written out as a single block.
        HashedBlock hashedBlock = new HashedBlock();
        GeneralizedDataOutputStream newOut = hashedBlock.getOutputStream();
        newOut.writeInt(settings.size());
        for (SecureStreamsExtension sse : settings)
            sse.writeTo(newOut);
        hashedBlock.writeTo(out);
        return this;
    }

    /**
     * Provide the settings as a list.
     * 
     * @return An ArrayList of the settings.
     */
    public ArrayList<SecureStreamsExtension> getExtensions() {
        // This is the live list, so changes to it change this set.
        return settings;
    }

    /**
     * Get an iterator to iterate the settings.
     * 
     * @return The iterator.
     */
    @Override
    public Iterator<SecureStreamsExtension> iterator() {
        return settings.iterator();
    }

    /**
     * Add a setting
     * 
     * @param settings
     *            The settings to add.
     */
    public void addExtension(SecureStreamsExtension settings) {
        this.settings.add(settings);
    }

    /**
     * Remove a setting
     * 
     * @param settings
     *            The settings to remove.
     */
    public void removeExtension(SecureStreamsExtension settings) {
        // This removes the first entry equal by SecureStreamsExtension.equals, comparing contents
        // rather than identity.
        this.settings.remove(settings);
    }

    /**
     * The equals method, overridden as required.
     */
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof SecureStreamsExtensionSet))
            return false;
        // The comparison is order-sensitive: the same extensions in a different order are not
        // equal.
        return ((SecureStreamsExtensionSet) that).settings.equals(this.settings);
    }

    /**
     * The hashCode method, overridden as required.
     */
    @Override
    public int hashCode() {
        return settings.hashCode();
    }
}
