/*
 * Evaluates a binary plus. Both operands are evaluated first, and any String operand turns the
 * operation into concatenation. Two Numbers are added in the widest of Double, Float or Long. Any
 * other pair throws when definedOnly is set and otherwise yields Undefined.UNDEFINED.
 */
package com.dorsavo.patternquery;

/**
 * An <code>AddExpression</code> represents an expression with the addition operator or string concatenation.
 */
class AddExpression extends BinaryOperator
{
    AddExpression(AbstractExpression left, AbstractExpression right, boolean sql)
    {
        super(left, right, sql);
    }

    @Override
    public Object evaluate()
    {
        Object leftValue = left.evaluateRight();
        Object rightValue = right.evaluateRight();

        // If either operand is a String, both are converted to strings and concatenated.
        boolean strConv = (leftValue instanceof String || rightValue instanceof String);

        if (strConv)
        {
            String lhsString = StringCast.toStringValue(leftValue, definedOnly);
            String rhsString = StringCast.toStringValue(rightValue, definedOnly);
            return lhsString + rhsString;
        }

        // The Number checks come after the String test, so "a" + 1 concatenates to "a1" while 1 +
        // 2 adds to 3.
        final boolean leftIsNumber = leftValue instanceof Number;
        final boolean rightIsNumber = rightValue instanceof Number;
        if (leftIsNumber && rightIsNumber)
        {
            Number leftNumber = (Number) leftValue;
            Number rightNumber = (Number) rightValue;
            // If either operand is a Double then the result is a Double.
            if (leftValue instanceof Double || rightValue instanceof Double)
            {
                return new Double(leftNumber.doubleValue() + rightNumber.doubleValue());
            }
            // Float is tested after Double, so a Float plus a Double gives a Double, while 1.5f
            // plus Integer 2 gives Float 3.5.
            if (leftValue instanceof Float || rightValue instanceof Float)
            {
                return new Float(leftNumber.floatValue() + rightNumber.floatValue());
            }
            // Any other pair of Numbers is summed as longs, so Integer 2 plus Long 3 gives Long 5;
            // the long sum wraps on overflow.
            return new Long(leftNumber.longValue() + rightNumber.longValue());
        }
        // Reached when neither operand is a String and at least one is not a Number, for example a
        // Boolean.
        if (definedOnly)
            throw new RuntimeException("Only strings and numbers can be added: " +
                    left + ' ' + right + " in " + this);
        else
            return Undefined.UNDEFINED;
    }

    @Override
    public String describe()
    {
        return "+";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet set)
    {
        // Each operand is transformed against the numeric-or-string set, and the union of the two
        // results is checked against the requested set.
        return checkReturnType(
                left.transform(SymbolTypeSet.NUMERIC_OR_STRING_SET).union(
                        right.transform(SymbolTypeSet.NUMERIC_OR_STRING_SET)),
                set);
    }
}
