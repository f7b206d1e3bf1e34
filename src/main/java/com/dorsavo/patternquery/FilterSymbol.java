/*
 * Defines a symbol whose boolean 'from' expression prunes the traversal: its node continues inward
 * only where the expression evaluates to true. The constructor validates the definition,
 * createNode builds a FilterEvaluation bound to that same source expression, and transform
 * constrains the expression to booleans.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

import java.util.Objects;

/**
 * A filter symbol -- one that cancels out some nodes, removing them from the
 * tree, based on a boolean condition.
 * 
 */
class FilterSymbol extends AbstractNamedSymbol {
	enum FilterKind {
		FILTER;
	};

	ReactiveExpression source;

	FilterSymbol(String name, SymbolDefinitions s, ExpressionSet expressionSet,
			String specification) throws SyntaxException {
		super(name, s, expressionSet, specification);
		Objects.nonNull(s);
		Objects.nonNull(expressionSet);
		Objects.nonNull(specification);
		// Rejects definitions with no 'from' expression, with a constant one, or with an explicit
		// symbol type, each as a RuntimeException.
		if (firstProvider.isUnbound()) {
			throw new RuntimeException(
					"Filter symbol " + name + " must have a boolean 'from'"
							+ " expression to determine matching. True means"
							+ " continue inwards, otherwise go back outwards.");
		}
		source = firstProvider.getProvider();
		if (source.isConstant()) {
			throw new RuntimeException(
					"Filter symbol " + name + " should not be a constant.");
		}
		if (!kindProperty.isUnbound())
			throw new RuntimeException("Filter symbol " + name
					+ " cannot have an explicit symbol type.");
	}

	@Override
	KeyLookupNode createNode(UniqueSymbol symbol, int position,
			ScopeNode parent, boolean isCount) {
		// isCount is ignored; every node created here evaluates the one shared source expression.
		return new FilterEvaluation(this, position, parent, symbol, source);
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet y) {
		// The source expression is constrained to booleans first, then the filter's own boolean
		// result is checked against the requested set y.
		source.transform(SymbolTypeSet.BOOLEAN_SET);
		return checkType("Filter", SymbolTypeSet.BOOLEAN_SET, y);
	}

	static class FilterEvaluation extends DependentSymbol {
		final ReactiveExpression filter;

		FilterEvaluation(SymbolBase symbol, int position, ScopeNode parent,
				UniqueSymbol uniqueSymbol, ReactiveExpression filter) {
			super(symbol, position, parent, uniqueSymbol, null);
			this.filter = filter;
		}

		@Override
		public Object evaluate() {
			// The filter expression is expected to evaluate either true or false.
			return BooleanCastNode.toBoolean(filter.evaluate());
		}

		@Override
		public void refresh() {
			// Filter nodes hold no value of their own to advance, so refresh is not supported.
			throw new RuntimeException("Filters do not generate new values");
		}

		@Override
		boolean isTerminal() {
			// The filter is re-evaluated on each call; only an exact Boolean.TRUE notifies
			// listeners and lets the active state decide, and any other result stops descent here.
			if (Boolean.TRUE.equals(BooleanCastNode.toBoolean(filter.evaluate()))) {
				// Successful match.
				fireListeners();
				return isActive();
			} else {
				// Filter rejects this subtree
				return false;
			}
		}
	}

}
