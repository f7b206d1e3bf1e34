package com.dorsavo.patternquery;

/**
 * A symbol that refreshes its value after each match and listens to the
 * node it depends on, or to the root node when no dependsOn name is given.
 */
abstract class DependentSymbol extends KeyLookupNode {
	String dependsOnName;
	VisitorNode dependsOn;

	DependentSymbol(final SymbolBase symbol, final int offset, final ScopeNode parent, final UniqueSymbol key, final String dependsOnName) {
		super(symbol, offset, key, parent);
		this.dependsOnName = dependsOnName;
	}

	@Override
	void onAttach(final VisitorNodeList nodeList) {
		// With no dependsOnName, the symbol refreshes on the root node's events.
		if (dependsOnName == null) {
			dependsOn = nodeList.getRootNode();
		} else {
			dependsOn = nodeList.findParameter(dependsOnName);
			// An unknown name fails at attach time rather than at the first match.
			if (dependsOn == null) {
				throw new RuntimeException("depends_on symbol '" + dependsOnName + "' not found.");
			}
		}
		dependsOn.addListener(this);
	}

	@Override
	boolean isTerminal() {
		setStore(getParent().getStore());
		fireListeners();
		final boolean rtn = isActive();
		// Refresh runs after the activity check, so the value produced for this match is kept and
		// the next match gets a new one.
		refresh();
		return rtn;
	}

	abstract void refresh();

}
