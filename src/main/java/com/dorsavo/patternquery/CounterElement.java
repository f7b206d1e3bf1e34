/*
 * Defines a counter symbol and builds its nodes. The constructor reads the symbol's increment from
 * the definitions table, wraps a Long 0 as the starting expression and settles on a numeric kind.
 * createNode then returns the node class that matches that kind. Type checking accepts only the
 * numeric set.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/**
 * Counter Symbol class. Generates incremented values as it iterates.
 */
class CounterElement  extends AbstractNamedSymbol  {
    final Number increment;
    final ReactiveExpression counter;
    ValueKind kind;

    CounterElement(String name, SymbolDefinitions symbol_table, ExpressionSet es, String type)
        throws SyntaxException {
        super(name, symbol_table, es, type);
        final NumberSlot s = new NumberSlot(
                symbol_table.getIncrement(name));
        // An unbound increment becomes the Long 1, so an undeclared counter steps 0, 1, 2 as a
        // LONG counter.
        increment = s.isUnbound() ? 1L : s.getNumber();
        // The start value is a Long 0 for every kind; LongCounterNode and DoubleCounterNode read
        // it through Number before adding the increment.
        counter = firstProvider.wrap(new Long(0L), true, false, "counter " + name);
        kind = valueType;
        // The kind is inferred from the increment's boxed class only when the declared type is
        // DEFAULT: a Double 0.5 increment gives DOUBLE. Any other declared kind is kept as is, and
        // createNode rejects the ones it does not handle.
        if (kind == ValueKind.DEFAULT) {
            if (increment instanceof Long) {
                kind = ValueKind.LONG;
            } else if (increment instanceof Double) {
                kind = ValueKind.DOUBLE;
            } else if (increment instanceof Float) {
                kind = ValueKind.FLOAT;
            } else
                throw new RuntimeException("counter increment must be long, double or float");
        }
    }

    @Override
    KeyLookupNode createNode(
        UniqueSymbol continuedFrom, int position, ScopeNode scope, boolean hasDataItems) {
        // Every node goes at scope.getPosition() + 1; the position argument is not used.
        if (kind == ValueKind.LONG)
            return new LongCounterNode(this, scope.getPosition() + 1, scope,
                continuedFrom, increment, counter, pathProvider.getString());
        else if (kind == ValueKind.INDEX)
            return new IndexLiteralNode(this, scope.getPosition() + 1, scope,
                continuedFrom, increment, counter, pathProvider.getString());
        else if (kind == ValueKind.DOUBLE)
            return new DoubleCounterNode(this, scope.getPosition() + 1, scope,
                continuedFrom, increment, counter, pathProvider.getString());
        else if (kind == ValueKind.FLOAT)
            return new AddSymbol(this, scope.getPosition() + 1, scope,
                    continuedFrom, increment, counter, pathProvider.getString());
        else
            throw new RuntimeException("Only long, double, float or index counters are supported.");
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet types) {
        return checkType("Counter", SymbolTypeSet.NUMERIC_SET, types);
    }
}
