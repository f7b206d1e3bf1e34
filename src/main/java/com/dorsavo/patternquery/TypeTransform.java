package com.dorsavo.patternquery;

/**
 * The transform() method is used to propagate type information
 * between ReactiveExpressions. It takes a given type set and
 * returns the type set produced.
 */
interface TypeTransform {
	/**
	 * Given the types the consumer accepts, returns the types this expression produces.
	 */
	SymbolTypeSet transform(final SymbolTypeSet resultTypes);
}
