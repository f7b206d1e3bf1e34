/*
 * Maps symbol names to the first UniqueSymbol registered under each, so lookup can find the node
 * in a visitor list that stands for a named symbol. Nodes of other types are ignored by all three
 * operations.
 */
package com.dorsavo.patternquery;

import java.util.HashMap;

class NodeRegistry {
    private final HashMap<String, UniqueSymbol> nodesByName = new HashMap<String, UniqueSymbol>();

    void register(TreeNode node) {
        if (node instanceof UniqueSymbol) {
            final UniqueSymbol s = (UniqueSymbol) node;
            final String key = s.getName();
            // The first registration of a name wins; later nodes with the same name do not replace
            // it.
            if (!nodesByName.containsKey(key)) {
                nodesByName.put(key, s);
            }
        }
    }

    void unregister(TreeNode node) {
        if (node instanceof UniqueSymbol) {
            final UniqueSymbol s = (UniqueSymbol) node;
            final String key = s.getName();
            // Only the registered instance removes the entry; unregistering a later same-named
            // node leaves the first one in place.
            if (node == nodesByName.get(key)) {
                nodesByName.remove(key);
            }
        }
    }

    KeyLookupNode lookup(TreeNode node, VisitorNodeList list) {
        if (node instanceof UniqueSymbol) {
            final UniqueSymbol source = (UniqueSymbol) node;
            final String key = source.getName();
            UniqueSymbol target = nodesByName.get(key);
            // Returns the list's node for the registered target, which can differ from the
            // argument, or null when the name is unknown.
            return target == null? null : (KeyLookupNode) list.findNodeFor(target);
        }
        return null;
    }

    @Override
    public String toString() {
        return nodesByName.toString();
    }
}
