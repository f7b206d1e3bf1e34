/*
 * Produces a random long for a query symbol and caches it until fire clears the cache. evaluate
 * reads both bound expressions, checks the range, draws a value through refresh and marks it
 * ready. fire then clears ready and notifies listeners, so the next evaluate draws a new value.
 */
package com.dorsavo.patternquery;

import java.util.Random;

/** A generator of random primitive numbers.
 */
class RandomLongGenerator extends DependentSymbol {
    /**
     * A new Random is created for each generator.
     */
    private final Random random = new Random();

    private final ReactiveExpression fromBound;
    private final ReactiveExpression toExclusiveBound;
    private long currentFrom = 0;
    private long currentToExclusive = Long.MAX_VALUE;
    private boolean ready;

    private final long bitMask;
    private long valueMask = Long.MAX_VALUE;
    private long current;

    RandomLongGenerator(final SymbolBase base, final int position, final ScopeNode parent, final UniqueSymbol uniqueSymbol,
                        final ReactiveExpression fromBound, final ReactiveExpression toExclusiveBound, final long bitMask) {
        super(base, position, parent, uniqueSymbol, null);
        this.fromBound = fromBound;
        this.toExclusiveBound = toExclusiveBound;
        this.bitMask = bitMask;
        // bitMask holds a bit count, and valueMask keeps that many low bits: 32 gives 0xFFFFFFFF
        // and 63 gives Long.MAX_VALUE. Counts of 64 or more use -1L, because a Java long shift by
        // 64 wraps to a shift by 0 and would give a mask of 0.
        valueMask = bitMask >= 64 ? -1L : (1L << bitMask) - 1;
    }

    @Override
    public void fire() {
        // Listeners are notified only when a cached value is discarded, so firing twice without an
        // evaluate in between notifies them once.
        if (ready) {
            ready = false;
            fireListeners();
        }
    }

    @Override
    public Object evaluate() {
        if (ready) {
            return current;
        }
        currentFrom = (Long) fromBound.evaluate();
        currentToExclusive = (Long) toExclusiveBound.evaluate();
        if (currentToExclusive <= currentFrom) {
            throw new RuntimeException("to_exclusive <= from");
        }
        // Only the default full range, or a positive width of at most Integer.MAX_VALUE, is
        // accepted, because refresh passes the width to nextInt. The width > 0 test also rejects a
        // subtraction that overflows.
        if ((currentFrom == 0 && currentToExclusive == Long.MAX_VALUE) ||
                (currentToExclusive - currentFrom > 0 && currentToExclusive - currentFrom <= Integer.MAX_VALUE)) {
            refresh();
        } else {
            throw new RuntimeException("the range " + currentFrom + " to " + currentToExclusive + " is larger than an integer 31 bits.");
        }
        ready = true;
        return current;
    }

    @Override
    void refresh() {
        if (currentFrom == 0 && currentToExclusive == Long.MAX_VALUE) {
            // The default range 0 to Long.MAX_VALUE draws a full long and masks it, which also
            // clears the sign bit when 63 or fewer bits are kept.
            current = (random.nextLong() & valueMask);
        } else {
            // Addition binds tighter than &, so the mask applies to the shifted value. For
            // example, from 10 to 20 gives nextInt(10) + 10, a value in 10..19, which is then
            // masked.
            current = (random.nextInt((int) (currentToExclusive - currentFrom))) + currentFrom & valueMask;
        }
    }

    @Override
    public String toString() {
        return "[random long:" + getPosition() + "]";
    }
}
