/*
 * Counter node whose value is returned wrapped as an Index. The Number from LongCounterNode is
 * truncated with longValue, so a counter of 5 evaluates to new Index(5).
 */
package com.dorsavo.patternquery;

import com.dorsavo.Index;

class IndexLiteralNode
        extends LongCounterNode
{
    IndexLiteralNode(SymbolBase symbolBase, int counterIndex, ScopeNode labelScope, UniqueSymbol symbol,
            Number initialValue, ReactiveExpression indexSource, String identifier)
    {
        super(symbolBase, counterIndex, labelScope, symbol, initialValue, indexSource, identifier);
    }

    @Override
    public Object evaluate()
    {
        return new Index(((Number) super.evaluate()).longValue());
    }
}
