/*
 * Holds a literal value as a tree node. copy and newInstance both make a fresh node with the same
 * value, and label shows entity classes and attributes with a leading underscore and strings in
 * double quotes.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Attribute;
import com.dorsavo.EntityClass;

/**
 * A tree node holding a literal value.
 */
class LiteralTerm extends TreeNode
{
    /**
     * the String, Symbol or other object which the term matches.
     */
    private final Object value;

    LiteralTerm(Object value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by identity, so a copy never equals its source even though both have the
        // same hashCode.
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    public LiteralTerm copy()
    {
        return new LiteralTerm(getValue());
    }

    @Override
    public String toString()
    {
        return "Literal[" + value + "]";
    }

    /**
     * @return the value
     */
    Object getValue()
    {
        return value;
    }

    @Override
    public String label()
    {
        if (value instanceof EntityClass  ||  value instanceof Attribute)
            return "_" + value;
        else if (value instanceof String)
            return '"' + value.toString() + '"';
        else
            return value.toString();
    }

    @Override
    public TreeNode newInstance()
    {
        return copy();
    }
}
