/*
 * Base for cast nodes, with a shared type set combining the string, boolean, numeric and date
 * sets.
 */
package com.dorsavo.patternquery;

abstract class TypedUnaryNode extends CastNode {
    static final SymbolTypeSet numericTypes = new SymbolTypeSet(SymbolTypeSet.STRING_SET,
            SymbolTypeSet.BOOLEAN_SET,
            SymbolTypeSet.NUMERIC_SET,
            SymbolTypeSet.DATE_SET);

    TypedUnaryNode(AbstractExpression child, boolean definedOnly) {
        super(child, definedOnly);
    }
}
