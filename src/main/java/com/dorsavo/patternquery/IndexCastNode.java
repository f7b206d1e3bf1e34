/*
 * Converts its operand to an Index. An Index or undefined value passes through as it is. Any other
 * value is treated as a Number and truncated with longValue, so 3.7 becomes Index(3). A negative
 * value such as -1 throws when definedOnly is set, and otherwise yields UNDEFINED. Type inference
 * lets the operand be index or numeric and narrows the result to index.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Index;

class IndexCastNode
        extends CastNode
{
    final static SymbolTypeSet OPERAND_TYPES = new SymbolTypeSet(SymbolTypeSet.INDEX_SET,
            SymbolTypeSet.NUMERIC_SET);

    IndexCastNode(AbstractExpression operand, boolean isStrict)
    {
        super(operand, isStrict);
    }

    @Override
    public Object evaluate()
    {
        Object x = operand.evaluateRightValue();
        if (x == Undefined.UNDEFINED || x instanceof Index)
            return x;
        long i = ((Number) x).longValue();
        if (i < 0)
        {
            if (definedOnly)
                throw new RuntimeException(
                        "An (index) cast requires a positive number: " + x + " in " + this);
            return Undefined.UNDEFINED;
        }
        return new Index(i);
    }

    @Override
    public String describe()
    {
        return "(index)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet typeSet)
    {
        operand.transform(OPERAND_TYPES);
        return narrowType(SymbolTypeSet.INDEX_SET, typeSet);
    }
}
