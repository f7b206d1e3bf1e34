/*
 * Counter node whose refresh adds the increment to the current value using float arithmetic, so a
 * current value of 3 and an increment of 2, even as Longs, become Float 5.0.
 */
package com.dorsavo.patternquery;

class AddSymbol extends LongCounterNode {
    AddSymbol(SymbolBase symbol, int position,
            ScopeNode parent, UniqueSymbol uniqueSymbol, Number currentValue,
            ReactiveExpression increment, String name) {
        super(symbol, position, parent, uniqueSymbol, currentValue, increment,
                name);
    }

    @Override
    protected void refresh() {
        evaluate();
        float floatValue = currentValue.floatValue();
        float incrementValue = increment.floatValue();
        currentValue = new Float(floatValue + incrementValue);
    }
}
