/*
 * Converts an operand's value to a Long at evaluation time, and declares a long result during type
 * checking.
 */
package com.dorsavo.patternquery;

import java.util.Date;

class LongCastExpression extends TypedUnaryNode {
    LongCastExpression(AbstractExpression operand, boolean enforcePromotions) {
        super(operand, enforcePromotions);
    }

    @Override
    public Object evaluate() {
        Object o = operand.evaluateLeftValue();
        o = toLong(o);
        // toLong also returns UNDEFINED for unknown types, so this throws only when definedOnly is
        // set; otherwise UNDEFINED is returned.
        if (o == Undefined.UNDEFINED && definedOnly) {
            throw new RuntimeException("Cannot cast " + o + " to long in" + this);
        }
        return o;
    }


    static Object toLong(Object value) {
        if (value == Undefined.UNDEFINED) return value;
        else if (value instanceof Long) {
            return value;
        } else if (value instanceof String) {
            // Non-numeric text such as "abc" throws NumberFormatException rather than yielding
            // UNDEFINED.
            return Long.parseLong((String)value);
        } else if (value instanceof Boolean) {
            return new Long(((Boolean)value).booleanValue() ? 1L : 0L);
        } else if (value instanceof Number) {
            // Other numbers truncate toward zero through longValue, so 3.9 becomes 3; dates become
            // milliseconds since the epoch.
            return new Long(((Number)value).longValue());
        } else if (value instanceof Date) {
            return new Long(((Date)value).getTime());
        } else return Undefined.UNDEFINED;
    }

	@Override
	public String describe() {
		return "(long)";
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		operand.transform(numericTypes);
		return checkReturnType(SymbolTypeSet.LONG_SET, context);
	}
}
