/*
 * Holds a constant as a node in an output scope tree. The constructor classifies the value and
 * rejects unknown kinds, evaluate returns the value as is, and transform checks it against the
 * requested type set.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Attribute;
import com.dorsavo.EntityClass;

/**
 * An output node with a constant literal value.
 */
class LiteralOutputNode extends OutputScope
{
    final ValueKind symbolType;
    private final Object value;

    LiteralOutputNode(Object value, OutputScope parent, int subTreeNumber)
    {
        super(parent, subTreeNumber);
        this.value = value;
        symbolType = SymbolBase.kindOf(value);
        if (symbolType == null) throw new RuntimeException(
                "The constant value in LiteralOutputVisitorNode has an unrecognized type: " + value);
    }

    @Override
    public Object evaluate()
    {
        return value;
    }

    @Override
    public boolean isConstant()
    {
        return true;
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet set)
    {
        return checkType("LiteralOutputVisitorNode", value, set);
    }

    @Override
    public String toString()
    {
        // Entity classes and attributes print with a leading underscore and strings in double
        // quotes, so the String abc at depth 2 prints as ["abc":2].
        boolean needUnderscore = value instanceof EntityClass  ||  value instanceof Attribute;
        boolean needQuote = value instanceof String;
        
        String v = needUnderscore? "_" + value :
            needQuote? '"' + value.toString() + '"' :
                value.toString();
        return "[" + v + ':' + getDepth() + "]";
    }

}
