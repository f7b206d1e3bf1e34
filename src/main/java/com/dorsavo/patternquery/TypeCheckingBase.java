package com.dorsavo.patternquery;

/** Basic functionality for type checking. */
abstract class TypeCheckingBase implements ReactiveExpression {

	/**
	 * If the returnType of this node is not a subset of the allowedTypes
	 * then a PatternTypeException is thrown.
	 */
	SymbolTypeSet checkReturnType(final String contextLabel, SymbolTypeSet returnType, final SymbolTypeSet allowedTypes) {
		// This is a subset test, so an empty returnType always passes.
		if (!(allowedTypes.containsAll(returnType))) {
			throw new PatternTypeException(contextLabel + " has return types: " + returnType + " but allowed types are: " + allowedTypes);
		}
		return returnType;
	}

	/**
	 * If the given value's type is not one of the allowed types then
	 * a PatternTypeException occurs.
	 */
	SymbolTypeSet checkValueType(final String contextLabel, final Object value, final SymbolTypeSet allowedTypes) {
		final ValueKind kind = SymbolBase.kindOf(value);
		// kindOf gives null for classes it does not list, such as Integer.
		if (kind == null) {
			throw new PatternTypeException(contextLabel + " the type of " + value + " is not recognized: " + value.getClass());
		}
		if (!allowedTypes.contains(kind)) {
			throw new PatternTypeException(contextLabel + " has unallowed type: " + kind
					+ " for value: " + value + "  but allowed types are: " + allowedTypes);
		}
		// The result narrows to the one kind actually seen.
		return new SymbolTypeSet(kind);
	}
}
