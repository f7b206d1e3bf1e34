/*
 * Implements the (tail) cast, which yields a tuple without its first element.
 */
package com.dorsavo.patternquery;

/*
 * Cast that drops the first element of a tuple
 */
class TailNode extends ComponentNode {
    TailNode(AbstractExpression c, boolean definedOnly) {
        super(c, definedOnly);
    }

    @Override
    public Object evaluate() {
        Object o = operand.evaluateLeft();
        // Undefined passes through unchanged rather than raising an error.
        if (o == Undefined.UNDEFINED)
            return o;
        int len = arrayLength(o);
        if (len == 0)
            throw new RuntimeException(
                    "Cast to (tail) on an empty tuple in " + this);
        // A one-element tuple yields the shared empty array. Longer ones are copied, so [a, b, c]
        // gives a new [b, c] and leaves the operand's array untouched.
        if (len == 1)
            return EmptyArray.EMPTY;
        Object[] es = (Object[]) o;
        Object[] os = new Object[len - 1];
        System.arraycopy(es, 1, os, 0, os.length);
        return os;
    }

    @Override
    public String describe() {
        return "(tail)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet s) {
        // The operand may be of any type; only the result is checked against the requested set.
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.DEFAULT_SET, s);
    }
}
