/*
 * Scope node whose value comes from a 'from' expression and which narrows the map store as
 * traversal descends.
 */
package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

/**
 * A scope node with a 'from' clause, reactive on source data.
 *
 */
class ReactiveScopeNode extends ScopeNode {
    private final ReactiveExpression expression;

    ReactiveScopeNode(int position, ScopeNode parent, ExpressionReference name, ReactiveExpression expression) {
        super(position, parent, name);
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

    /**
     * Looks up the evaluated value as a key in the parent's store. An absent key prunes this
     * branch; otherwise the submap under that key becomes this node's store before listeners fire,
     * so that children see it.
     */
    @Override
    boolean isTerminal() {
        Object value = expression.evaluate();
        DorsaVoMap parentStore = getParent().getStore();
        if (!parentStore.containsKey(value))
            return false;
        setStore(parentStore.getMap(value));
        fireListeners();
        return isActive();
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet y) {
        return expression.transform(y);
    }
}
