package com.dorsavo.patternquery;

import java.util.Set;

/**
 * A named reference to an expression within the tree.
 */
class ExpressionReference extends TreeNode {
	// the name of the referenced expression, like 'SEL'
	private final String name;

	// the referenced expression; may be set after construction
	private AbstractExpression expression;

	ExpressionReference(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	void setExpression(AbstractExpression expression) {
		this.expression = expression;
	}

	AbstractExpression getExpression() {
		return expression;
	}

	/**
	 * The copy shares the same expression object, so a later setExpression on either copy does not
	 * affect the other.
	 */
	public ExpressionReference copy() {
		ExpressionReference ret = new ExpressionReference(name);
		ret.expression = this.expression;
		return ret;
	}

	/**
	 * The expression must be set before collectNames, equals or hashCode, since each of them uses
	 * it directly.
	 */
	public void collectNames(Set<String> result) {
		expression.collectNames(result);
	}

	// equality depends on the referenced expressions
	@Override
	public boolean equals(Object o) {
		// Names are not compared, so references with different names to equal expressions are
		// equal. hashCode follows the same expression.
		return this == o
				|| (o instanceof ExpressionReference && expression.equals(((ExpressionReference) o).expression));
	}

	@Override
	public int hashCode() {
		return expression.hashCode();
	}

	@Override
	public String toString() {
		return "Expression[" + name + "]";
	}

	@Override
	public String label() {
		return "(=" + name + "=)"; // (=SEL=)
	}

	@Override
	public TreeNode newInstance() {
		return copy();
	}
}
