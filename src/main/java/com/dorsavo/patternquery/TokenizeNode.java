/*
 * Implements the (totokens) cast: the operand's value is wrapped in a Cu and returned as that Cu's
 * string form, while undefined values pass through.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Cu;

/*
 * Cast that converts a value to its token string form
 */
class TokenizeNode extends CastNode {
    TokenizeNode(AbstractExpression c, boolean definedOnly) {
        super(c, definedOnly);
    }

    @Override
    public Object evaluate() {
        Object o = operand.evaluateLeft();
        if (o == Undefined.UNDEFINED)
            return Undefined.UNDEFINED;
        // try-with-resources closes the Cu once its string is taken, even when toString throws.
        try (Cu pc = Cu.alloc(o);) {
            return pc.toString();
        }
    }

    @Override
    String describe() {
        return "(totokens)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet s) {
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.STRING_SET, s);
    }
}
