/*
 * Long bitwise AND of two numeric operands. Undefined on either side yields undefined; otherwise
 * both values are truncated with longValue(), so 6.9 & 3 becomes 6 & 3 = 2.
 */
package com.dorsavo.patternquery;

class BitwiseAndNode extends NumericBinaryExpression {
    BitwiseAndNode(AbstractExpression left, AbstractExpression right, boolean definedOnly) {
        super(left, right, definedOnly);
    }

    public Object evaluate() {
        Object leftValue = left.evaluateRightValue();
        Object rightValue = right.evaluateRightValue();
        if (leftValue == Undefined.UNDEFINED || rightValue == Undefined.UNDEFINED)
            return Undefined.UNDEFINED;
        return new Long(((Number) leftValue).longValue() & ((Number) rightValue).longValue());
    }

    public String describe() { return "&"; }
}
