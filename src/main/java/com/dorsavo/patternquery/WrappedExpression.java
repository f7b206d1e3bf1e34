/*
 * Lets an expression serve as an output scope at a given depth. Evaluation, constancy and type
 * transformation all go to the wrapped expression, while the parent and depth are handled by
 * OutputScope.
 */
package com.dorsavo.patternquery;

/**
 * An output scope that delegates to a wrapped expression
 */
class WrappedExpression extends OutputScope {
	private final AbstractExpression expression;

	WrappedExpression(AbstractExpression expression, OutputScope parent,
			int depth) {
		super(parent, depth);
		this.expression = expression;
	}

	@Override
	public Object evaluate() {
		return expression.evaluate();
	}

	@Override
	public boolean isConstant() {
		return expression.isConstant();
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet arg0) {
		return expression.transform(arg0);
	}

	@Override
	public String toString() {
		return "[=" + expression + ":" + getDepth() + "=]";
	}

}
