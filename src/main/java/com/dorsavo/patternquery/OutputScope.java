/*
 * Gives each output scope a parent link, a depth, and the key lookup node bound as its output.
 */
package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

/**
 * A scope at a given output depth, one deeper than its parent scope.
 */
abstract class OutputScope extends VisitorNode {
	private final OutputScope parent;
	private KeyLookupNode output;
	private final int depth;
	
	OutputScope(OutputScope parent, int outputDepth) {
		this.parent = parent;
		this.depth = outputDepth;
		// A child must sit exactly one level below its parent; a scope without a parent may take
		// any depth.
		if (parent != null && parent.getDepth() != (outputDepth - 1)) {
			throw new RuntimeException("inconsistent outputDepth");
		}
	}
	int getDepth() {return depth;}
	OutputScope getParent() {return parent;}
	void setBinding(KeyLookupNode binding) {this.output = binding;}
	KeyLookupNode getBinding() {return output;}
	/**
	 * Looks up the parent chain, and the top scope answers null unless a subclass overrides this.
	 */
	DorsaVoMap<Object, Object> getStore() {
		if (parent == null) return null;
		else return parent.getStore();
	}

}
