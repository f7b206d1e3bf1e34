/*
 * Multiplies two numeric operands, promoting the result to the widest of Double, Float or Long.
 */
package com.dorsavo.patternquery;

class MultiplyExpression extends BinaryOperator {
    MultiplyExpression(AbstractExpression left, AbstractExpression right, boolean enforcePromotions) {
        super(left, right, enforcePromotions);
    }

    @Override
    public Object evaluate() {
        Object leftValue = left.evaluateRightValue();
        Object rightValue = right.evaluateRightValue();

        // If either side is UNDEFINED, the product is UNDEFINED, with no error raised.
        if (leftValue == Undefined.UNDEFINED || rightValue == Undefined.UNDEFINED) {
            return Undefined.UNDEFINED;
        } else {
            Number leftNumber = (Number)leftValue;
            Number rightNumber = (Number)rightValue;
            // Double beats Float, which beats the long case, so 2 * 1.5f gives Float 3.0.
            if (leftValue instanceof Double || rightValue instanceof Double) {
                return new Double(leftNumber.doubleValue() * rightNumber.doubleValue());
            } else if (leftValue instanceof Float || rightValue instanceof Float) {
                return new Float(leftNumber.floatValue() * rightNumber.floatValue());
            } else {
                // Integral products use long arithmetic and wrap silently on overflow.
                return new Long(leftNumber.longValue() * rightNumber.longValue());
            }
        }
    }

	@Override
	public String describe() {
		return "*";
	}
}
