/*
 * Unsigned right shift on longs. Undefined on either side yields undefined; otherwise both values
 * are truncated with longValue(). Java uses only the low six bits of the shift count, so 8 >>> 65
 * shifts by 1 and gives 4.
 */
package com.dorsavo.patternquery;

class UnsignedShiftRightNode extends NumericBinaryExpression {
    UnsignedShiftRightNode(AbstractExpression left, AbstractExpression right, boolean definedOnly) {
        super(left, right, definedOnly);
    }

        public Object evaluate() {
        Object leftValue = left.evaluateRightValue();
        Object rightValue = right.evaluateRightValue();
        if (leftValue == Undefined.UNDEFINED || rightValue == Undefined.UNDEFINED)
            return Undefined.UNDEFINED;
        return new Long(((Number) leftValue).longValue() >>> ((Number) rightValue).longValue());
    }

    public String describe() { return ">>>"; }
}
