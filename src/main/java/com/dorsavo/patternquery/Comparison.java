/*
 * Evaluates an ordering comparison between two operands. An undefined operand makes the whole
 * result undefined. Otherwise each value is wrapped in a Cu cursor, and the sign of the cursors'
 * compareTo gives a Boolean result chosen by the less and orEqual flags; describe returns the
 * matching operator symbol.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Cu;

// Orders two values by comparing their Cu encodings.
class Comparison extends BooleanBinaryNode {
    final boolean less;
    final boolean orEqual;

    public Comparison(final AbstractExpression left, final AbstractExpression right, final boolean less, final boolean orEqual, final boolean definedOnly) {
        super(left, right, definedOnly);
        this.less = less;
        this.orEqual = orEqual;
    }

    @Override
    public Object evaluate() {
        final Object x = left.evaluateLeft();
        final Object y = right.evaluateLeft();
        if (x == Undefined.UNDEFINED || y == Undefined.UNDEFINED) return Undefined.UNDEFINED;
        // Try-with-resources closes both cursors even when compareTo throws, and closes the inner
        // one first.
        try (final Cu xcursor = Cu.alloc(x)) {
            try (final Cu ycursor = Cu.alloc(y)) {
                int c = xcursor.compareTo(ycursor);
                // For example, with less and orEqual both false the result is true only when c <
                // 0, which matches the "<" that describe returns.
                return less ? orEqual ? c >= 0 : c <= 0 : orEqual ? c > 0 : c < 0;
            }
        }
    }

    @Override
    public String describe() {
        return less
               ? orEqual ? ">=" : "<="
               : orEqual ? ">" : "<";
    }

    @Override
    public boolean equals(final Object object) {
        return super.equals(object)
                && less == ((Comparison) object).less
                && orEqual == ((Comparison) object).orEqual;
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet c) {
        // Each operand is typed against the default set because the comparison works on encodings,
        // not numbers; the result is always Boolean.
        left.transform(SymbolTypeSet.DEFAULT_SET);
        right.transform(SymbolTypeSet.DEFAULT_SET);
        return narrowType(SymbolTypeSet.BOOLEAN_SET, c);
    }

}
