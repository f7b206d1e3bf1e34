/*
 * Subtracts the right operand's value from the left. If either side is UNDEFINED the result is
 * UNDEFINED; otherwise the result is widened to the widest operand type among Double, Float and
 * Long.
 */
package com.dorsavo.patternquery;

/**
 * Subtracts the output of two AbstractExpressions.
 * If either value is undefined the result is undefined.
 */
class SubtractExpression extends BinaryOperator {
	SubtractExpression(final AbstractExpression left, final AbstractExpression right, final boolean strict) {
		super(left, right, strict);
	}

	@Override
	public Object evaluate() {
		// Both sides are evaluated before the undefined check, so both always run.
		final Object lv = left.evaluateRightValue();
		final Object rv = right.evaluateRightValue();
		// Double wins over Float, and Float wins over long: 5L minus 2.5f gives Float 2.5, and 7L
		// minus 10L gives Long -3. A non-Number operand fails its cast.
		return (lv == Undefined.UNDEFINED || rv == Undefined.UNDEFINED)
				? Undefined.UNDEFINED
				: ((lv instanceof Double || rv instanceof Double)
						? (Object) new Double(((Number)lv).doubleValue() - ((Number)rv).doubleValue())
						: (lv instanceof Float || rv instanceof Float)
								? (Object) new Float(((Number)lv).floatValue() - ((Number)rv).floatValue())
								: new Long(((Number)lv).longValue() - ((Number)rv).longValue()));
	}

	@Override
	public String describe() {
		return "-";
	}
}
