package com.dorsavo.patternquery;

import java.util.Date;

class DoubleCast extends TypedUnaryNode {

    DoubleCast(AbstractExpression operand, boolean definedOnly) {
        super(operand, definedOnly);
    }

    @Override
    public Object evaluate() {
        Object value = toDouble(operand.evaluateLeftValue());
        if (value == Undefined.UNDEFINED && definedOnly)
            throw new RuntimeException(
                "Cannot cast " + value + " to double in " + this);
        return value;
    }

    /**
     * true becomes 1.0 and false 0.0. A Date becomes its epoch milliseconds. Other Numbers are
     * widened. A String goes through Double.parseDouble, so text such as "abc" throws
     * NumberFormatException rather than yielding UNDEFINED.
     */
    static Object toDouble(Object value) {
        if (value == Undefined.UNDEFINED) {
            return value;
        }
        else if (value instanceof Double) {
            return value;
        }
        else if (value instanceof String) {
            return Double.parseDouble((String)value);
        }
        else if (value instanceof Boolean) {
            return new Double(((Boolean)value)?1.0D:0.0D);
        }
        else if (value instanceof Number) {
            return new Double(((Number) value).doubleValue());
        }
        else if (value instanceof Date) {
            return new Double(((Date)value).getTime());
        }
        else {
            // Types not matched above yield UNDEFINED, which evaluate turns into an error when
            // definedOnly is set.
            return Undefined.UNDEFINED;
        }
    }

    @Override
    public String describe() {
        return "(double)";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet types) {
        operand.transform(numericTypes);
        return checkReturnType(SymbolTypeSet.DOUBLE_SET, types);
    }
}
