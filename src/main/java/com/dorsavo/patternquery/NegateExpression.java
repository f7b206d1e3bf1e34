/*
 * Evaluates the operand and returns a new boxed value of the same type with its sign flipped;
 * typing requires a numeric operand.
 */
package com.dorsavo.patternquery;

/**
 * Arithmetic negation of a numeric operand.
 */
class NegateExpression extends UnaryNode {
    NegateExpression(AbstractExpression operand, boolean enforcePromotions) {
        super(operand, enforcePromotions);
    }

    @Override
    public Object evaluate() {
        Object value = operand.evaluateRightValue();
        if (value == Undefined.UNDEFINED) return value;
        else if (value instanceof Long) return new Long(-((Long)value).longValue());
        else if (value instanceof Float) return new Float(-((Float)value).floatValue());
        else if (value instanceof Double) return new Double(-((Double)value).doubleValue());
        else throw new RuntimeException("cannot promote in negate expression "+this);
        
    }

	@Override
	public String describe() {
		return "-";
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		return checkReturnType(operand.transform(SymbolTypeSet.NUMERIC_SET), context);
	}
}
