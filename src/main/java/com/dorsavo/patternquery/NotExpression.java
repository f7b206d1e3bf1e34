package com.dorsavo.patternquery;

/**
 * An <code>NotExpression</code> is a unary expression with the logical NOT operator.
 */
class NotExpression extends UnaryNode
{
    public NotExpression(AbstractExpression e, boolean sql)
    {
        super(e, sql);
    }

    @Override
    public Object evaluate()
    {
        return isTrue();
    }

    @Override
    boolean isTrue()
    {
        // evaluate boxes this into a Boolean, so a NOT always yields a Boolean whatever the
        // operand's value.
        return !operand.isTrue();
    }

    @Override
    public String describe()
    {
        return "!";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet set)
    {
        // The result is always Boolean.
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.BOOLEAN_SET, set);
    }
}
