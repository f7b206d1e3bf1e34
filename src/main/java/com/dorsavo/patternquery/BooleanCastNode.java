/*
 * Converts a value to a Boolean. The exact strings "true" and "false" map to the shared TRUE and
 * FALSE constants, any other string becomes undefined, and every non-string value is handed to
 * isTrue.
 */
package com.dorsavo.patternquery;

class BooleanCastNode extends CastNode {
    final static Boolean TRUE = new Boolean(true);
    final static Boolean FALSE = new Boolean(false);

    BooleanCastNode(AbstractExpression child, boolean definedOnly) {
        super(child, definedOnly);
    }

    public Object evaluate() {
        Object value = toBoolean(operand.evaluateLeftValue());
        // A string other than "true" or "false" throws only when definedOnly is set; otherwise
        // undefined is returned to the caller.
        if (value == Undefined.UNDEFINED && definedOnly)
            throw new RuntimeException("In (boolean) cast strings must be 'true' or 'false' but the" +
                    " value was " + value + " in " + this);
        return value;
    }

    static Object toBoolean(Object value) {
        if (value instanceof String) {
            String s = (String) value;
            // The comparison is exact and case-sensitive, so "True" or " true" becomes undefined.
            return s.equals("true") ? TRUE : (s.equals("false") ? FALSE : Undefined.UNDEFINED);
        } else
            return isTrue(value);
    }

    public String describe() { return "(boolean)"; }

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.BOOLEAN_SET, returnType);
    }

}
