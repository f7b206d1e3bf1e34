/*
 * Counter node that steps in double arithmetic. It keeps LongCounterNode's lazy start value and
 * its reset on fire.
 */
package com.dorsavo.patternquery;

class DoubleCounterNode extends LongCounterNode {

    DoubleCounterNode(
        SymbolBase symbol,
        int position,
        ScopeNode parent,
        UniqueSymbol continuedFrom,
        Number increment,
        ReactiveExpression source,
        String type)
    {
        super(symbol, position, parent, continuedFrom, increment, source, type);
    }

    @Override
    protected void refresh() {
        // evaluate reloads the start value if fire cleared it. With a start of Long 0 and an
        // increment of 0.5, one refresh gives Double 0.5.
        evaluate();
        final double v = currentValue.doubleValue();
        final double i = increment.doubleValue();
        currentValue = new Double(v + i);
    }

}
