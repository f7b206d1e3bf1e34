/*
 * Defines a random symbol whose distribution comes from its kind name. The constructor sets up the
 * bound expressions and the default bit count. init checks that these providers give long values.
 * createNode then builds the per-scope node that produces the values: a ranged long generator for
 * uniform, or a secure value for secure.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

// A symbol that represents random range
class RandomSymbol extends AbstractNamedSymbol {
    final Distribution distribution;
    ReactiveExpression fromBound;
    ReactiveExpression toExclusiveBound;

    RandomSymbol(final String id, final SymbolDefinitions symbols, final ExpressionSet expressionSet, final String kind)
            throws SyntaxException {
        super(id, symbols, expressionSet, kind);
        // Only kinds listed in randomKinds give a distribution; an unlisted kind leaves it null,
        // and createNode then throws.
        distribution = SymbolDefinitions.randomKinds.get(kind);
        if (distribution == Distribution.UNIFORM) {
            // The defaults 0 and Long.MAX_VALUE match the full-range case that RandomLongGenerator
            // treats specially.
            fromBound = firstProvider.wrap(new Long(0L), false, true, "random symbol " + id + " from");
            toExclusiveBound = fourthProvider.wrap(new Long(Long.MAX_VALUE), false, true, "random symbol " + id + " toExclusive");
            // An unbound bit count defaults to 63 for uniform values, which keeps them
            // non-negative longs, and to 32 for other distributions.
            if (longProvider.isUnbound()) longProvider = new SymbolBase.LongSlot(63L);
        } else {
            if (longProvider.isUnbound()) longProvider = new SymbolBase.LongSlot(32L);
        }
    }

    @Override
    void init() {
        firstProvider.validate(SymbolTypeSet.LONG_SET, "random " + name);
        fourthProvider.validate(SymbolTypeSet.LONG_SET, "random " + name);
        longProvider.validate(SymbolTypeSet.LONG_SET, "random " + name);
    }

    @Override
    KeyLookupNode createNode(final UniqueSymbol uniqueSymbol, final int symbolCount, final ScopeNode parent, final boolean isBackReference) {
        // fromBound and toExclusiveBound are set only for uniform symbols, which are also the only
        // ones that receive them here.
        if (distribution == Distribution.UNIFORM) {
            return new RandomLongGenerator(this, parent.getPosition() + 1, parent, uniqueSymbol, fromBound, toExclusiveBound, longProvider.getLong());
        } else if (distribution == Distribution.SECURE) {
            return new SecureRandomValue(this, parent.getPosition() + 1, parent, uniqueSymbol, longProvider.getLong());
        } else {
            throw new RuntimeException("Random has unrecognized distribution type" + distribution);
        }
    }

    @Override
    public SymbolTypeSet transform(final SymbolTypeSet c) {
        // Secure symbols are typed as byte arrays and all others as numeric.
        return checkType("Random", distribution == Distribution.SECURE ? SymbolTypeSet.BYTE_ARRAY_SET
                                                                       : SymbolTypeSet.NUMERIC_SET, c);
    }
}
