/*
 * Evaluates "/" on the operands' right values. It returns UNDEFINED when either side is undefined
 * or when the divisor is zero in the precision chosen.
 */
package com.dorsavo.patternquery;

/**
 * Represents the "/" binary arithmetic operation - namely division.
 */
class DivideExpression extends BinaryOperator {
    DivideExpression(AbstractExpression l, AbstractExpression r, boolean c) {
        super(l,r, c);
    }

    @Override
    public Object evaluate() {
        Object n1 = left.evaluateRightValue();
        Object n2 = right.evaluateRightValue();
        if (n1 == Undefined.UNDEFINED || n2 == Undefined.UNDEFINED)
            return Undefined.UNDEFINED;
        // A defined operand that is not a Number fails this cast with ClassCastException.
        Number num1 = (Number) n1;
        Number num2 = (Number) n2;
        // Precision follows the widest operand: any Double gives double division, otherwise any
        // Float gives float division, otherwise long division, which truncates (Long 7 / Long 2
        // gives Long 3).
        if (n1 instanceof Double || n2 instanceof Double) {
            // We support Java double precision
            if (num2.doubleValue() == 0D)
                return Undefined.UNDEFINED;
            return new Double(num1.doubleValue() / num2.doubleValue());
        } else if (n1 instanceof Float || n2 instanceof Float) {
            // We support Java single precision
            if (num2.floatValue() == 0F)
                return Undefined.UNDEFINED;
            return new Float(num1.floatValue() / num2.floatValue());
        } else {
            if (num2.longValue() == 0L)
                return Undefined.UNDEFINED;
            return new Long(num1.longValue() / num2.longValue());
        }
    }

    @Override
    public String describe() {
        return "/";
    }
}
