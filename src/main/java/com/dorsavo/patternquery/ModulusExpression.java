/*
 * Implements % as three operations, chosen by the left operand's runtime type: string formatting,
 * numeric remainder and date formatting. UNDEFINED on either side short-circuits to UNDEFINED.
 * Mismatched operands throw only when definedOnly is set.
 */
package com.dorsavo.patternquery;

import java.text.SimpleDateFormat;
import java.util.Date;

class ModulusExpression extends BinaryOperator {
    ModulusExpression(AbstractExpression left, AbstractExpression right, boolean enforcePromotions) {
        super(left, right, enforcePromotions);
    }

    @Override
    public Object evaluate() {
        Object leftValue = left.evaluateLeftValue();
        Object rightValue = right.evaluateLeftValue();
        if (leftValue == Undefined.UNDEFINED || rightValue == Undefined.UNDEFINED) {
            return Undefined.UNDEFINED;
        } else if (leftValue instanceof String) {
            try {
                Object[] args;
                // An array on the right supplies several format arguments, and any other value is
                // a single argument, so "%d of %d" % [1, 2] gives "1 of 2".
                if (rightValue instanceof Object[]) args = (Object[])rightValue;
                else args = new Object[] {rightValue};
                return String.format((String)leftValue, args);
            } catch (Exception e) {
                if (definedOnly) {
                    throw new RuntimeException("While formatting a string: "+e.getMessage());
                } else return Undefined.UNDEFINED;
            }
        } else if (leftValue instanceof Number) {
            if (!(rightValue instanceof Number)) {
                if (definedOnly) {
                    throw new RuntimeException("Modulus operator on a number requires a number: "+rightValue+" in "+this);
                } else return Undefined.UNDEFINED;
            }
    
            Number left = (Number)leftValue;
            Number right = (Number)rightValue;
            // Double wins over Float, which wins over integral types: 7.5 % 2 gives Double 1.5,
            // while 7 % 3 gives Long 1.
            if (leftValue instanceof Double || rightValue instanceof Double) {
                // A zero divisor yields UNDEFINED in every numeric branch, even when definedOnly
                // is set.
                if (right.doubleValue() == 0.0) return Undefined.UNDEFINED;
                return new Double(left.doubleValue() % right.doubleValue());
            } else if (leftValue instanceof Float || rightValue instanceof Float) {
                if (right.floatValue() == 0.0f) return Undefined.UNDEFINED;
                return new Float(left.floatValue() % right.floatValue());
            } else {
                // Integral remainders use long arithmetic, so Integer or Short operands still
                // produce a Long.
                if (right.longValue() == 0L) return Undefined.UNDEFINED;
                return new Long(left.longValue() % right.longValue());
            }
        } else if (leftValue instanceof Date) {
            if (!(rightValue instanceof String)) {
                if (definedOnly) {
                    throw new RuntimeException("Modulus operator on a date requires a format string but received: "+rightValue+" in "+this);
                } else return Undefined.UNDEFINED;
            }
    
            // The right operand is a SimpleDateFormat pattern; for example "yyyy" renders the
            // year.
            String format = (String)rightValue;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                return dateFormat.format((Date)leftValue);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Date format error: "+e.getMessage()+" in "+this);
            }
        } else {
            if (definedOnly) {
                throw new RuntimeException("The modulus operator operates only on strings, numbers, and dates but was applied to: "+leftValue+" in "+this);
            } else return Undefined.UNDEFINED;
        }
    }

	@Override
	public String describe() {
		return "%";
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		// Both sides must fit ORDERED_SET, and the union of their resulting sets is the candidate
		// result checked against the context.
		SymbolTypeSet set = left.transform(SymbolTypeSet.ORDERED_SET).union(right.transform(SymbolTypeSet.ORDERED_SET));
		return checkReturnType(set, context);
	}
}
