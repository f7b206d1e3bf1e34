/*
 * Supplies the current clock as a value in the unit and target kind chosen at construction. The
 * value is computed once when the node is built and again on each refresh. evaluate returns that
 * cached value, so repeated evaluations between refreshes see the same instant.
 */
package com.dorsavo.patternquery;

import java.util.Date;

/*
 * A node for a date or time Term
 */
class DateTimeValueNode extends DependentSymbol {
    private final DateTimeUnit unit;
    private final ValueKind type;
    /**
     * Cached result of computeValue, which evaluate returns until the next refresh.
     */
    private Object value2;

    DateTimeValueNode(SymbolBase constant, int ni, ScopeNode scopeNode,
            UniqueSymbol us, DateTimeUnit unit, ValueKind type) {
        super(constant, ni, scopeNode, us, null);
        this.unit = unit;
        this.type = type;
        refresh();
    }

    @Override
    void refresh() {
        value2 = computeValue();
    }

    private Object computeValue() {
        boolean isDefault = type == ValueKind.DEFAULT;
        boolean isDate = type == ValueKind.DATE;
        boolean isLong = type == ValueKind.LONG;
        boolean isDouble = type == ValueKind.DOUBLE;
        boolean isFloat = type == ValueKind.FLOAT;
        boolean isString = type == ValueKind.STRING;
        // One millisecond clock reading serves every branch, so the conversions agree; with now =
        // 1500, SECONDS yields Long 1, Double 1.5 or String "1.5".
        long now = System.currentTimeMillis();
        switch (unit) {
        case DATE: {
            // A DATE unit with a numeric kind gives raw milliseconds, not seconds.
            if (isDefault || isDate)
                return new Date(now);
            if (isLong)
                return new Long(now);
            if (isDouble)
                return new Double(now);
            if (isFloat)
                return new Float(now);
            if (isString)
                return new Date(now).toString();
            break;
        }
        case SECONDS: {
            // In every unit a DATE kind gives the wall-clock Date and ignores the unit.
            if (isDate)
                return new Date(now);
            if (isLong)
                return new Long(now / 1000);
            if (isDefault || isDouble)
                return new Double(now / 1000.0);
            if (isFloat)
                return new Float(now / 1000.0f);
            if (isString)
                return String.valueOf(now / 1000.0);
            break;
        }
        case MILLIS: {
            if (isDate)
                return new Date(now);
            if (isDefault || isLong)
                return new Long(now);
            if (isDouble)
                return new Double(now);
            if (isFloat)
                return new Float(now);
            if (isString)
                return String.valueOf(now);
            break;
        }
        case NANOS: {
            if (isDate)
                return new Date(now);
            // System.nanoTime has an arbitrary origin, so NANOS values mean something only as
            // differences, not as times of day.
            long nn = System.nanoTime();
            if (isDefault || isLong)
                return new Long(nn);
            if (isDouble)
                return new Double(nn);
            if (isFloat)
                return new Float(nn);
            if (isString)
                return String.valueOf(nn);
            break;
        }
        }
        // Reached only through a break, when the kind matches none of the tested ones; it then
        // falls back to a Date.
        return new Date(now);
    }

    /* Evaluate terminal Component nodes */
    @Override
    public Object evaluate() {
        return value2;
    }

    @Override
    public String toString() {
        return "[date: " + getPosition() + "]";
    }
}
