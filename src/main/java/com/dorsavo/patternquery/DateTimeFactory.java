/*
 * Defines a named date or time symbol whose unit is fixed by its kind and which creates a
 * DateTimeValueNode one position below its parent scope node.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/*
 * Date or time value Term
 */
class DateTimeFactory extends AbstractNamedSymbol {
    final DateTimeUnit unit;

    DateTimeFactory(String name, SymbolDefinitions context, ExpressionSet expressions, String kind)
            throws SyntaxException {
        super(name, context, expressions, kind);
        // The unit comes from the kind through timeKinds.
        unit = SymbolDefinitions.timeKinds.get(kind);
    }

    @Override
    KeyLookupNode createNode(UniqueSymbol u, int position, ScopeNode parent,
            boolean isLast) {
        // The position and isLast arguments are ignored, and the node's position is always the
        // parent's plus one.
        return new DateTimeValueNode(this, parent.getPosition() + 1,
                parent, u, unit, valueType);
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet t) {
        // Restricts the symbol to ordered types and reports failures under "Date/Time".
        return checkType("Date/Time", SymbolTypeSet.ORDERED_SET, t);
    }
}
