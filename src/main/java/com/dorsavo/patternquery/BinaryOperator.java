/*
 * Types both operands of a binary operator as numeric and narrows the union of their resulting
 * types against the requested set.
 */
package com.dorsavo.patternquery;

abstract class BinaryOperator extends BinaryNode {
    BinaryOperator(AbstractExpression left, AbstractExpression right, boolean definedOnly) {
        super(left, right, definedOnly);
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet c) {
        return narrowType(left.transform(SymbolTypeSet.NUMERIC_SET).union(right.transform(SymbolTypeSet.NUMERIC_SET)), c);
    }
}
