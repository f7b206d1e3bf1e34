/*
 * Implements the (date) cast. evaluate converts the operand's left value with toDate; when
 * definedOnly is set, an undefined result throws instead of being returned. Type checking lets the
 * operand be a string, number or date and yields the date set.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;

import java.io.IOException;
import java.util.Date;

class DateCast extends TypedUnaryNode {
    /**
     * Union of the operand types that toDate can convert.
     */
    static final SymbolTypeSet DATE_TYPE =
        new SymbolTypeSet(SymbolTypeSet.STRING_SET,
                          SymbolTypeSet.NUMERIC_SET,
                          SymbolTypeSet.DATE_SET);

    DateCast(AbstractExpression operand, boolean definedOnly) {
        super(operand, definedOnly);
    }

    @Override
    public Object evaluate() {
        Object value = toDate(operand.evaluateLeftValue());
        if (value == Undefined.UNDEFINED && definedOnly)
            throw new RuntimeException(
                "Error in (date) cast: " + value + " in " + this);
        return value;
    }

    static Object toDate(Object value) {
        if (value instanceof Date || value == Undefined.UNDEFINED) {
            return value;
        }
        else if (value instanceof String) {
            try {
                Parser p = new Parser((String)value);
                // A string that does not match the flexible ISO date-time form, or whose parse
                // throws, yields UNDEFINED rather than an error.
                if (p.matchFlexibleISODateTime()) {
                    return p.getMatchedDate();
                }
                return Undefined.UNDEFINED;
            }
            catch (SyntaxException t) {
                return Undefined.UNDEFINED;
            }
            catch (IOException t) {
                return Undefined.UNDEFINED;
            }
        } else if (value instanceof Number) {
            // Numbers are read as milliseconds since the epoch, truncated to long: 1500.9 gives
            // 1500 ms after the epoch.
            return new Date(((Number) value).longValue());
        } else {
            // Any other type, such as a Boolean, yields UNDEFINED.
            return Undefined.UNDEFINED;
        }
    }

    @Override
    public String describe() {
        return "(date)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet types) {
        operand.transform(DATE_TYPE);
        return checkReturnType(SymbolTypeSet.DATE_SET, types);
    }
}
