/*
 * Counter node whose value is loaded lazily from a source expression and stepped by a fixed
 * increment. fire clears the cached value so the next evaluate reloads the source, and refresh
 * advances it in long arithmetic.
 */
package com.dorsavo.patternquery;

class LongCounterNode extends DependentSymbol {

    protected final ReactiveExpression source;
    protected final Number increment;
    protected Number currentValue;

    LongCounterNode(
        SymbolBase symbol,
        int position,
        ScopeNode parent,
        UniqueSymbol continuedFrom,
        Number increment,
        ReactiveExpression source,
        String type) {

        super(symbol, position, parent, continuedFrom, type);
        this.increment = increment;
        this.source = source;
    }

    @Override
    public void fire() {
        currentValue = null;
    }

    @Override
    public Object evaluate() {
        // null marks the value as not yet loaded from the source since construction or the last
        // fire.
        if (currentValue == null)
            currentValue = (Number) source.evaluate();

        return currentValue;
    }

    @Override
    public String toString() {
        return "(counter \"" + getComponentName() + "\":" + getPosition()
            + " from: " + source
            + " increment: " + increment
            + " currentValue: " + currentValue
            + ")";
    }

    @Override
    protected void refresh() {
        evaluate();
        final long v = currentValue.longValue();
        final long i = increment.longValue();
        currentValue = new Long(v + i);
    }
}
