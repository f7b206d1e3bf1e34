/*
 * Converts an operand's left value to a String. Strings pass through unchanged. Undefined values
 * and multi-element tuples either throw or become "(undefined)", depending on strictness. Dates,
 * char and byte arrays, Floats and other objects each use their own formatting.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.Parser;
import com.dorsavo.Cu;

import java.util.Date;

/**
 * Casts the output of a ReactiveExpression to a string.
 */
class StringCast extends CastNode {
    StringCast(final AbstractExpression operand, final boolean strict) {
        super(operand, strict);
    }

    @Override
    public Object evaluate() {
        return toStringValue(operand.evaluateLeft(), definedOnly);
    }

    /**
     * Shared static helper, so other code can apply the same conversion without a StringCast node.
     */
    static String toStringValue(Object value, final boolean strict) {
        if (value instanceof String) {
            return (String) value;
        } else if (value == Undefined.UNDEFINED) {
            if (strict) {
                throw new RuntimeException("Cast to (string) undefined");
            } else {
                return "(undefined)";
            }
        } else {
            // Unwrapping happens before the array test, so a singleton tuple is converted as its
            // single element.
            value = unwrapSingleton(value);
            if (isArray(value)) {
                if (strict) {
                    throw new RuntimeException("Cast to (string) cannot accept a non-singleton tuple. Use (totokens) for tuples.");
                } else {
                    return "(undefined)";
                }
            } else if (value instanceof Date) {
                // Dates are formatted through the parser's flexible ISO date-time formatter.
                return Parser.formatFlexibleISODateTime((Date) value, true);
            } else if (value instanceof char[] || value instanceof byte[] || value instanceof Float) {
                // These types are converted through a Cu, which try-with-resources closes after
                // toString.
                try (Cu cu = Cu.alloc(value)) {
                    return cu.toString();
                }
            } else {
                return value.toString();
            }
        }
    }

    @Override
    public String describe() {
        return "(string)";
    }

    @Override
    public SymbolTypeSet transform(final SymbolTypeSet types) {
        // The operand is type-checked with the default set because any input type is convertible;
        // only the String result is checked against the requested types.
        operand.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.STRING_SET, types);
    }

}
