/*
 * Implements == and != between two expressions. evaluate returns UNDEFINED if either side is
 * undefined; otherwise it compares with valuesEqual and flips the result for != through the
 * expected flag. valuesEqual handles array versus scalar shapes, arraysEqual compares element by
 * element, and objectsEqual settles single values, with numeric coercion as an option. Any operand
 * types pass type checking, and the result is the boolean set.
 */
package com.dorsavo.patternquery;

import java.util.Arrays;

class EqualsExpression extends BooleanBinaryNode {
    /**
     * true for ==, false for !=. The result is expected == equal, so with expected false two equal
     * values give false.
     */
    final boolean expected;

    public EqualsExpression(AbstractExpression left, AbstractExpression right,
            boolean expected, boolean definedOnly) {
        super(left, right, definedOnly);
        this.expected = expected;
    }

    @Override
    public Object evaluate() {
        final Object value1 = left.evaluate();
        final Object value2 = right.evaluate();
        checkUndefinedPair(value1,value2);
        if (value1 == Undefined.UNDEFINED || value2 == Undefined.UNDEFINED)
            return Undefined.UNDEFINED;

        return Boolean.valueOf(expected == valuesEqual(value1, value2, true));
    }

    /**
     * Identity is tested on the raw values and again after unwrapSingleton. An array is never
     * equal to a non-array.
     */
    static boolean valuesEqual(final Object o1, final Object o2, boolean coerceNumbers) {
        if (o1 == o2)
            return true;

        final Object E1 = unwrapSingleton(o1);
        final Object E2 = unwrapSingleton(o2);
        if (E1 == E2)
            return true;
        else if (isArray(E1))
            return isArray(E2) && arraysEqual((Object[])E1, (Object[])E2, coerceNumbers);
        else
            return !isArray(E2) && objectsEqual(E1, E2, coerceNumbers);
    }

    static boolean arraysEqual(final Object[] a1, final Object[] a2, boolean coerceNumbers) {
        if (a1 == a2)
            return true;
        else if (a1.length != a2.length)
            return false;

        // Each element pair goes straight to objectsEqual, so nested Object arrays are compared by
        // equals, which for arrays means identity.
        for (int i = 0; i < a1.length; i++) {
            final Object x1 = a1[i];
            final Object x2 = a2[i];
            assertDefined(x1,x2);
            if (!objectsEqual(x1, x2, coerceNumbers))
                return false;
        }
        return true;
    }

    /**
     * Compares two values: they are equal if they are the same instance, equal
     * char or byte arrays, or equals() each other. If coerceNumbers is set and
     * both are numeric, they are widened to a common type (double, float or
     * long) before comparing.
     *
     * @param o1
     *            first object
     * @param o2
     *            second object
     * @param coerceNumbers
     *            whether numbers of different types are compared by value
     * @return true if the values are equal
     */
    static boolean objectsEqual(final Object o1, final Object o2, boolean coerceNumbers) {
        if (o1 == o2) {
            return true;
        } else if (o1 instanceof char[] && o2 instanceof char[]) {
            final char[] a1 = (char[]) o1;
            final char[] a2 = (char[]) o2;
            return Arrays.equals(a1, a2);
        } else if (o1 instanceof byte[] && o2 instanceof byte[]) {
            final byte[] a1 = (byte[]) o1;
            final byte[] a2 = (byte[]) o2;
            return Arrays.equals(a1, a2);
        } else if (coerceNumbers && o1 instanceof Number && o2 instanceof Number) {
            final Number n1 = (Number) o1;
            final Number n2 = (Number) o2;
            if (o1 instanceof Double || o2 instanceof Double)
                return n1.doubleValue() == n2.doubleValue();
            else if (o1 instanceof Float || o2 instanceof Float)
                return n1.floatValue() == n2.floatValue();
            else
                return n1.longValue() == n2.longValue();
        } else {
            // A null o1 that is not identical to o2 throws NullPointerException here.
            return o1.equals(o2);
        }
    }

    @Override
    public String describe() {
        return expected ? "==" : "!=";
    }

    @Override
    public boolean equals(Object o) {
        // Adds the expected flag to the parent's equality, so "a == b" and "a != b" are not equal.
        return super.equals(o) && expected == ((EqualsExpression)o).expected;
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet types) {
        // Both sides accept any type; only the result is checked against the requested types.
        left.transform(SymbolTypeSet.DEFAULT_SET);
        right.transform(SymbolTypeSet.DEFAULT_SET);
        return checkReturnType(SymbolTypeSet.BOOLEAN_SET, types);
    }
}
