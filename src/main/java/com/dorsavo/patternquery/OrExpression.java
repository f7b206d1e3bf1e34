/*
 * Computes the logical OR of two sub-expressions; evaluate boxes the result of isTrue.
 */
package com.dorsavo.patternquery;

/**
 * An <code>OrExpression</code> is an expression with the logical OR operator.
 */
class OrExpression extends BooleanBinaryNode
{
    public OrExpression(AbstractExpression left, AbstractExpression right, boolean sql)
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
        // Java's || short-circuits, so right is not evaluated when left is true.
        return left.isTrue() || right.isTrue();
    }

    @Override
    public String describe()
    {
        return "||";
    }
}
