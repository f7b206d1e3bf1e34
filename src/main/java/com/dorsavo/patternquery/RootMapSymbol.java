/*
 * Identifies a root map by its type and, only for the DATABASE type, a name. The constructor
 * enforces that pairing, and equals compares both fields.
 */
package com.dorsavo.patternquery;

import java.util.Objects;

/**
 * Identifies a root map by its type and, for a database, its name.
 */
class RootMapSymbol
{
    private final RootMaps.Type type;
    /**
     * Set if type == DATABASE
     */
    private final String name;

    RootMapSymbol(final RootMaps.Type type, String query, final String name)
    {
        this.type = type;
        this.name = name;
        Objects.nonNull(type);
        // A DATABASE type must have a name and every other type must have none; the query argument
        // is not stored.
        if (type == RootMaps.Type.DATABASE && name == null)
        {
            throw new RuntimeException("database symbol without name");
        }
        else if (type != RootMaps.Type.DATABASE && name != null)
        {
            throw new RuntimeException("special root map symbol should not have a database name");
        }
    }

    public RootMaps.Type getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        // name could be null!
        return 42;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof RootMapSymbol)) return false;
        RootMapSymbol entity = (RootMapSymbol) other;
        if (type != entity.type) return false;
        // A null name equals only another null name; a null name occurs only for non-database
        // types.
        return name == null ? entity.name == null : name.equals(entity.name);
    }
    
    @Override
    public String toString()
    {
        return type.toString();
    }
}
