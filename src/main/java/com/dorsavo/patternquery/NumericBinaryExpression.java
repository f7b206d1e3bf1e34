package com.dorsavo.patternquery;

/**
 * A binary expression with numeric operands that yields a long.
 */
abstract class NumericBinaryExpression extends BinaryNode {
	NumericBinaryExpression(AbstractExpression left, AbstractExpression right, boolean enforcePromotions) {
		super(left, right, enforcePromotions);
	}

	/**
	 * Both operands are restricted to numeric kinds, whatever the context. The result is always
	 * long.
	 */
	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		left.transform(SymbolTypeSet.NUMERIC_SET);
		right.transform(SymbolTypeSet.NUMERIC_SET);
		return checkReturnType(SymbolTypeSet.LONG_SET, context);
	}
}
