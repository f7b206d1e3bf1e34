/*
 * Names a read or write access mode, held as trimmed, lower-cased text and compared by that text
 * alone, so values built by fromString still equal the shared constants.
 */
package com.dorsavo.remote;

class AccessMode
{
    public static final AccessMode WRITE = new AccessMode("write");
    public static final AccessMode READ = new AccessMode("read");

    private final String name;

    private AccessMode(String n)
    {
        name = n.trim().toLowerCase();
    }

    /**
     * Returns the shared constant only for the exact text; " WRITE " gives a new instance with
     * name "write", which still equals WRITE through equals and hashCode.
     */
    public static AccessMode fromString(String name)
    {
        if (name.equals(WRITE.name))
            return WRITE;
        if (name.equals(READ.name))
            return READ;
        return new AccessMode(name);
    }

    public boolean equals(Object readOnly)
    {
        return readOnly instanceof AccessMode && name.equals(((AccessMode) readOnly).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
