/*
 * Long bitwise complement of a numeric operand. Undefined passes through; otherwise the value is
 * truncated with longValue() and inverted, so 5 gives -6. Type inference asks the operand for a
 * numeric type and reports a long result.
 */
package com.dorsavo.patternquery;

class BitwiseNotNode extends UnaryNode {
    BitwiseNotNode(AbstractExpression operand, boolean definedOnly) {
        super(operand, definedOnly);
    }

    public Object evaluate() {
        Object value = operand.evaluateRightValue();
        if (value == Undefined.UNDEFINED)
            return Undefined.UNDEFINED;
        return new Long(~((Number) value).longValue());
    }

    public String describe() { return "~"; }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        operand.transform(SymbolTypeSet.NUMERIC_SET);
        return checkReturnType(SymbolTypeSet.LONG_SET, returnType);
    }
}
