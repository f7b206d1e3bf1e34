/*
 * Passes its operand's value and types through unchanged. In this class, the strict flag changes
 * only what describe prints.
 */
package com.dorsavo.patternquery;

/**
 * Passes the value and types of its operand through unchanged.
 */
class StrictCast extends CastNode {
    StrictCast(final AbstractExpression operand, final boolean strict) {
        super(operand, strict);
    }

    @Override
    public Object evaluate() {
        // No undefined check is made here; the operand's value, including UNDEFINED, is returned
        // as is.
        return operand.evaluate();
    }

    @Override
    public String describe() {
        return definedOnly ? "(strict)" : "(unstrict)";
    }

    @Override
    public SymbolTypeSet transform(final SymbolTypeSet types) {
        return operand.transform(types);
    }
}
