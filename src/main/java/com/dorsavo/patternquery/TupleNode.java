/*
 * Implements the (tuple) cast, which leaves arrays unchanged and converts other values with
 * toArray.
 */
package com.dorsavo.patternquery;

/*
 * Cast of a value to a tuple
 */
class TupleNode extends CastNode {
    TupleNode(AbstractExpression c, boolean definedOnly) {
        super(c, definedOnly);
    }

    @Override
    public Object evaluate() {
        Object o = operand.evaluateLeft();
        if (o == Undefined.UNDEFINED)
            return o;
        return isArray(o) ? o : toArray(o);
    }

    @Override
    public String describe() {
        return "(tuple)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet s) {
        // The requested types pass straight to the operand, so the cast reports whatever types the
        // operand yields.
        return operand.transform(s);
    }
}
