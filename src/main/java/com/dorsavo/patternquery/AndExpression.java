package com.dorsavo.patternquery;

/**
 * An <code>AndExpression</code> is an expression with the logical AND operator.
 */
class AndExpression extends BooleanBinaryNode
{
    public AndExpression(AbstractExpression left, AbstractExpression right, boolean sql)
    {
        super(left, right, sql);
    }

    @Override
    public Object evaluate()
    {
        return isTrue();
    }

    @Override
    boolean isTrue()
    {
        // This short-circuits, so the right operand is not evaluated when the left is false.
        return left.isTrue() && right.isTrue();
    }

    @Override
    public String describe()
    {
        return "&&";
    }
}
