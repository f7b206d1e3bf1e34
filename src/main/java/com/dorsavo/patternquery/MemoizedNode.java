/*
 * Wraps an expression in a Memoizer so that evaluation goes through the memoizer's cache. Type
 * inference goes straight to the wrapped operand, and the memoizer answers isConstant.
 */
package com.dorsavo.patternquery;

class MemoizedNode extends UnaryNode {
    final Memoizer memoizer;

    MemoizedNode(AbstractExpression expression) {
        super(expression, expression.isDefinedOnly());
        memoizer = new Memoizer(operand);
    }

    public Object evaluate() {
        return memoizer.evaluate();
    }

    String describe() { return ""; }

    public boolean isConstant() {
        return memoizer.isConstant();
    }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        return operand.transform(returnType);
    }
}
