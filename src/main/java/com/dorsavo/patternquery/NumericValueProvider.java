/*
 * Wraps an expression and lets only Number results through, naming the provider in the error.
 */
package com.dorsavo.patternquery;

class NumericValueProvider extends DelegatingNode {
    final String name;

    NumericValueProvider(ReactiveExpression expression, String name) {
        super(expression);
        this.name = name;
    }

    @Override
    public Object evaluate() {
        Object datum = super.evaluate();
        if (datum instanceof Number) return datum;
        else throw new RuntimeException("Expected a numeric value: "+datum+" in "+name);
    }

	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		checkReturnType("NumericValidatingValueProvider", SymbolTypeSet.NUMERIC_SET, context);
		// The numeric check against the context is made first, but the returned set is the
		// delegate's own, typed within NUMERIC_SET.
		return getDelegate().transform(SymbolTypeSet.NUMERIC_SET);
	}
}
