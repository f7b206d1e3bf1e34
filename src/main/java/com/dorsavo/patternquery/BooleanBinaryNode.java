/*
 * Base for two-operand nodes with a boolean result. Type inference hands DEFAULT_SET to both
 * operands and checks a boolean result against the type the caller asks for.
 */
package com.dorsavo.patternquery;

abstract class BooleanBinaryNode extends BinaryNode {
    public BooleanBinaryNode(AbstractExpression left, AbstractExpression right, boolean definedOnly) {
        super(left, right, definedOnly);
    }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        left.transform(SymbolTypeSet.DEFAULT_SET);
        right.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.BOOLEAN_SET, returnType);
    }
}
