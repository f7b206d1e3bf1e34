/*
 * Sits at the top of the pattern tree, with offset -1 and no parent. A cursor matches when any
 * child matches it, and no inherited store is passed down to the children.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Cu;
import com.dorsavo.map.db.DorsaVoMap;

/**
 * The top of the expression tree.
 */
class RootPattern extends ScopeNode {

    RootPattern(final TreeNode state) {
        super(-1, null, state);
    }

    @Override
    public boolean isTerminal() {
        // Listeners are notified before the active state is read.
        fireListeners();
        return isActive();
    }

    @Override
    public Object evaluate() {
        return null; /* not relevant */
    }

    @Override
    boolean matches(final Cu cursor, final int arcLevel) {
        // Stops at the first matching child; with no children the result is false.
        for (int i = 0, n = childCount(); i < n; i += 1) {
            if (getChild(i).matches(cursor, arcLevel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    DorsaVoMap<Object, Object> getInheritedStore() {
        return null;
    }

    @Override
    public String toString() {
        return "(root)";
    }
}
