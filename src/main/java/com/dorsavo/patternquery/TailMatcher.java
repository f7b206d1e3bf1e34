package com.dorsavo.patternquery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Decides which nodes of a pattern tree allow tail matching and
 * stamps the result on the visitor nodes bound to them.
 */
class TailMatcher {
	private static class TailMatchingState {
		private final HashMap<TreeNode, Boolean> states = new HashMap<>();

		boolean isAllowed(final TreeNode nodeBase) {
			final Boolean boolValue = states.get(nodeBase);
			// Nodes never marked count as allowed.
			return boolValue == null || boolValue.booleanValue();
		}

		void setAllowed(final TreeNode nodeBase, final boolean allowed) {
			states.put(nodeBase, allowed ? Boolean.TRUE : Boolean.FALSE);
		}

		@Override
		public String toString() {
			String rtn = "TailMatchingState[";
			for (final Iterator<TreeNode> it = states.keySet().iterator(); it.hasNext();) {
				final TreeNode key = it.next();
				rtn += key + " " + states.get(key) + ",";
			}
			rtn += "]";
			return rtn;
		}
	}

	private final TailMatchingState tailState = new TailMatchingState();
	private final VisitorNodeList bindingContext;

	TailMatcher(final VisitorNodeList bindingContext) {
		this.bindingContext = bindingContext;
	}

	/**
	 * The order matters. Symbol references are marked first, then checkTail spreads each
	 * prohibition up to the ancestors, then the results are copied onto the visitor nodes.
	 */
	void markTails(final NodeTree nodeTree, final NodeTree tree) {
		markSymbolTails(nodeTree, tree.getRoot());
		checkTail(nodeTree.getRoot());
		propagateTails(nodeTree.getRoot());
	}

	/**
	 * Recursively marks every node found for the name of a
	 * UniqueSymbol, or of a symbol an expression reads, as not allowing tails.
	 */
	private void markSymbolTails(final NodeTree nodeTree, final TreeNode node) {
		for (final TreeNode child : node) {
			final Set<String> names = new HashSet<>();
			if (child instanceof UniqueSymbol)
				names.add(((UniqueSymbol)child).getName());
			else if (child instanceof ExpressionReference)
				((ExpressionReference)child).getExpression().collectNames(names);
			for (final String name : names) {
				// Every node in nodeTree that carries this symbol's name is marked, not just one.
				for (final TreeNode ref : nodeTree.findNodes(name)) {
					tailState.setAllowed(ref, false);
				}
			}
			markSymbolTails(nodeTree, child);
		}
	}

	/**
	 * Recursively calculate the prohibitions on entity key matches.
	 * A node may have allowTail false if it has any decendant that
	 * has allowTail false.
	 */
	private boolean checkTail(final TreeNode node) {
		// A node's own result is stored by its parent's call. The node passed at the top is
		// therefore never updated, and propagateTails skips it too.
		boolean allowed = tailState.isAllowed(node);
		for (final TreeNode child : node) {
			if (!checkTail(child)) {
				// Storing the child's result lets propagateTails read it without walking the tree
				// again.
				tailState.setAllowed(child, false);
				allowed = false;
			}
		}
		return allowed;
	}

	/**
	 * Recursively sets, on the visitor node bound to each node of
	 * the given tree, whether that node allows tails.
	 */
	void propagateTails(final TreeNode node) {
		for (final TreeNode child : node) {
			// bindingContext must hold a visitor node for every node below the root.
			bindingContext.findNodeFor(child).setEnabled(tailState.isAllowed(child));
			propagateTails(child);
		}
	}
}
