/*
 * Refers to another symbol by name inside an expression. accept looks the name up in the
 * SymbolTable and must run before evaluate or transform, which both go through the bound symbol.
 * Evaluation reads the symbol's current value provider each time, so the reference never counts as
 * constant.
 */
package com.dorsavo.patternquery;

import java.util.Set;

/**
 * A reference to a symbol, naming or querying the instantaneous value of that symbol. */
class SymbolReference extends AbstractExpression {

	private final String symbolName;
	private SymbolBase symbol; // set using symbolName, during bind

	SymbolReference(final String symbolName, final boolean definedOnly) {
		super(definedOnly);
		this.symbolName = symbolName;
	}

	@Override
	void accept(final SymbolTable w) {
		// An unknown name fails at binding time, and the message includes this expression.
		final SymbolBase sym = w.lookup(symbolName);
		if (sym == null) {
			throw new RuntimeException("A reference for symbol " + symbolName + " could not be found in binding expression: "
					+ this);
		} else {
			symbol = sym;
		}

	}

	@Override
	void collectNames(final Set<String> names) {
		names.add(symbolName);
	}

	@Override
	public Object evaluate() {
		// evaluate before accept throws, instead of silently returning a value.
		if (symbol == null) {
			throw new RuntimeException("Internal error: the symbol for SymbolExpression '"
					+ symbolName + "' has not yet been bound." );
		}
		// The provider is fetched on every call rather than cached, so a provider the symbol sets
		// after binding is still picked up.
		final ReactiveExpression valueProvider = symbol.getValueProvider();
		if (valueProvider == null) {
			throw new RuntimeException("symbol " + symbolName + " has not had a value provider bound yet.");
		}
		final Object value = valueProvider.evaluate();
		// Undefined is rejected only when definedOnly is set; otherwise UNDEFINED is returned to
		// the caller.
		if ((value == Undefined.UNDEFINED) && definedOnly) {
			throw new RuntimeException("symbol " + symbolName + " received an undefined value.");
		}
		return value;
	}

	@Override
	public String toString() {
		return symbolName;
	}

	@Override
	public boolean isConstant() {
		// Always false, because the referenced value can change between evaluations.
		return false;
	}

	@Override
	public SymbolTypeSet transform(final SymbolTypeSet resultTypes) {
		// Type information comes from the referenced symbol, which is null until accept has run.
		return symbol.transform(resultTypes);
	}

	@Override
	public boolean equals(final Object obj) {
		// Two references are equal only when they have the same name and the same definedOnly
		// flag; hashCode uses the name alone, which stays consistent with this.
		return this == obj || obj instanceof SymbolReference
				&& definedOnly == ((SymbolReference) obj).definedOnly
				&& symbolName.equals(((SymbolReference) obj).symbolName);
	}

	@Override
	public int hashCode() {
		return symbolName.hashCode();
	}

}
