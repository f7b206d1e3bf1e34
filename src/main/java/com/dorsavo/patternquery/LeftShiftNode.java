/*
 * Numeric << operator. If either operand's right value is undefined, the result is undefined.
 * Otherwise the left long is shifted by the count cast to int, so 3 << 2 gives 12.
 */
package com.dorsavo.patternquery;

class LeftShiftNode
extends NumericBinaryExpression
{

LeftShiftNode(AbstractExpression leftTerm, AbstractExpression shiftCount, boolean hasDefault)
{
super(leftTerm, shiftCount, hasDefault);
}

@Override
public Object evaluate()
{
Object leftTerm = left.evaluateRightValue();
Object shiftCount = right.evaluateRightValue();
if (leftTerm == Undefined.UNDEFINED || shiftCount == Undefined.UNDEFINED)
return Undefined.UNDEFINED;
// Java uses only the low six bits of a long shift count, so a count of 65 shifts by 1.
return new Long(((Number) leftTerm).longValue() << (int) ((Number) shiftCount)
.longValue());
}

@Override
public String describe()
{
return "<<";
}
}
