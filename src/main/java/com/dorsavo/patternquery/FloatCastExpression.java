/*
 * Casts its operand to a Float, passing UNDEFINED through and turning unconvertible values into
 * UNDEFINED, which raises an error only when definedOnly is set.
 */
package com.dorsavo.patternquery;

import java.util.Date;

class FloatCastExpression extends TypedUnaryNode {
	FloatCastExpression(AbstractExpression operand, boolean strict) {
		super(operand, strict);
	}

	@Override
	public Object evaluate() {
		Object value =  toFloat(operand.evaluateLeftValue());
		
		if(value == Undefined.UNDEFINED && definedOnly)
			throw new RuntimeException("Cannot cast " + value + " to float in" + this);
		
		return value;
		
	}

	/**
	 * true gives 1.0 and false 0.0, a Date gives its millisecond time, and other Numbers are
	 * narrowed to float. A String goes through Float.parseFloat, which throws
	 * NumberFormatException on text like "abc" instead of returning UNDEFINED.
	 */
	static Object toFloat(Object object) {
		if (object == Undefined.UNDEFINED)
			return object;

		else if (object instanceof Float)
			return object;

		else if (object instanceof String)
			return Float.parseFloat((String) object);

		else if (object instanceof Boolean)
			return new Float(((Boolean) object).booleanValue() ? 1 : 0);

		else if (object instanceof Number)
			return new Float(((Number) object).floatValue());

		else if (object instanceof Date)
			return new Float(((Date) object).getTime());

		else
			return Undefined.UNDEFINED;
	}

	@Override
	public String describe() {
		return "(float)";
	}
	
	@Override
	public SymbolTypeSet transform(SymbolTypeSet y) {
		operand.transform(numericTypes);
		return checkReturnType(SymbolTypeSet.FLOAT_SET, y);
	}
}
