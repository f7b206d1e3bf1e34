/*
 * Computes the length of its operand's value as a Long, or passes on UNDEFINED when the operand's
 * left evaluation is undefined. For type checking it lets the operand take any type in the default
 * set and reports LONG as its result.
 */
package com.dorsavo.patternquery;

import com.dorsavo.ByteString;

/**
 * Returns the length of a String, char array, byte array, ByteString or other array
 */
class LengthExpression extends CastNode
{
	LengthExpression(AbstractExpression c, boolean definedOnly)
	{
		super(c, definedOnly);
	}

	@Override
	public Object evaluate()
	{
		Object symbolValue = operand.evaluateLeft();
		if (symbolValue == Undefined.UNDEFINED)
			return Undefined.UNDEFINED;
		else
			return new Long(symbolValue instanceof String ? ((String)symbolValue).length() : 
							symbolValue instanceof char[] ? ((char[])symbolValue).length :
							symbolValue instanceof byte[] ? ((byte[])symbolValue).length :
						    symbolValue instanceof ByteString ? ((ByteString)symbolValue).length() :
						    arrayLength(symbolValue));
	}
	
	@Override
	public String describe()
	{
		return "(length)";
	}
	
	@Override
	public SymbolTypeSet transform(SymbolTypeSet allowedTypes)
	{
		operand.transform(SymbolTypeSet.DEFAULT_SET);
		return checkReturnType(SymbolTypeSet.LONG_SET, allowedTypes);
	}
}
