/*
 * Evaluates an arithmetic right shift of the left operand by the right operand, with both taken as
 * longs.
 */
package com.dorsavo.patternquery;

class ShiftRight extends NumericBinaryExpression {
    ShiftRight(final AbstractExpression left, final AbstractExpression right, final boolean definedOnly) {
        super(left, right, definedOnly);
    }

    @Override
    public Object evaluate() {
        final Object l = left.evaluateRightValue();
        final Object r = right.evaluateRightValue();
        if (l == Undefined.UNDEFINED || r == Undefined.UNDEFINED) return Undefined.UNDEFINED;
        // The shift keeps the sign, so -8 >> 1 gives -4, and Java uses only the low six bits of
        // the count, so a count of 65 shifts by 1.
        return new Long(((Number) l).longValue() >> ((int) ((Number) r).longValue()));
    }

    @Override
    public String describe() {
        return ">>";
    }
}
