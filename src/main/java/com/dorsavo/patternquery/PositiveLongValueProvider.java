/*
 * Wraps an expression and passes through only Long results that are zero or greater.
 */
package com.dorsavo.patternquery;

class PositiveLongValueProvider extends DelegatingNode {
    final String name;

    PositiveLongValueProvider(ReactiveExpression expression, String name) {
        super(expression);
        this.name = name;
    }

    @Override
    public Object evaluate() {
        Object datum = super.evaluate();
        // Zero passes; other Number types such as Integer are rejected even when non-negative.
        if (datum instanceof Long && ((Long)datum).longValue() >= 0) return datum;
        else throw new RuntimeException("Expected a positive long: "+datum+" in "+name);
    }

	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		// The declared result is checked as LONG_SET, but the delegate is typed against the wider
		// NUMERIC_SET.
		checkReturnType("PositiveLongValidatingValueProvider", SymbolTypeSet.LONG_SET, context);
		return getDelegate().transform(SymbolTypeSet.NUMERIC_SET);
	}
}
