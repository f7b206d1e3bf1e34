/*
 * Records one transition of a pattern from one NodeTree state to another, together with its
 * argument array. The VisitorNodeList binding is attached after construction through setBinding.
 */
package com.dorsavo.patternquery;

import java.util.Arrays;
import java.util.Objects;

class PatternStep {
	final NodeTree fromState;
	final NodeTree toState;
	final Object[] args;
	VisitorNodeList binding;

	PatternStep(final NodeTree fromState, final NodeTree toState, final Object[] args) {
		this.fromState = fromState;
		this.toState = toState;
		this.args = args;
		Objects.nonNull(fromState);
		Objects.nonNull(toState);
		Objects.nonNull(args);
	}

	void setBinding(final VisitorNodeList w) {
		binding = w;
	}

	VisitorNodeList getBinding() {
		return binding;
	}

	@Override
	public String toString() {
		// deepToString prints arrays nested inside args by their content, not by identity.
		return "step" + Arrays.deepToString(args);
	}

}
