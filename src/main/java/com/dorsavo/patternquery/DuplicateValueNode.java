/*
 * Scope node that repeats the value of another lookup node instead of computing its own, and
 * enters the parent's nested map for that value.
 */
package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

class DuplicateValueNode extends ScopeNode {
    private final SymbolBase owner;
    private final KeyLookupNode original;

    DuplicateValueNode(SymbolBase owner, int position, ScopeNode parent,
            UniqueSymbol continuedFrom, KeyLookupNode original) {
        super(position, parent, continuedFrom);
        this.owner = owner;
        this.original = original;
    }

    String getOwnerName() {
        return owner.getName();
    }

    @Override
	public Object evaluate() {
        return original.evaluate();
    }

    /**
     * Looks the original node's current value up in the parent's store. If the value is absent it
     * returns false and leaves this node's store unchanged. If present it switches to that value's
     * nested map and reports isActive.
     */
    @Override
    boolean isTerminal() {
        final ScopeNode p = getParent();
        final Object value = original.evaluate();
        final DorsaVoMap set = p.getStore();
        if (!set.containsKey(value)) {
            return false;
        }
        setStore(set.getMap(value));
        return isActive();
    }

    @Override
	public String toString() {
        return "(dup: " + getOwnerName() + ":" + getPosition() + ")";
    }
}
