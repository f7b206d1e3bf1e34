package com.dorsavo.patternquery;

/**
 * This represents a node in a VisitorNodeList.
 *
 * Subclasses include the RootPattern, *Scope and *Output nodes.
 */

abstract class VisitorNode implements Callback, ReactiveExpression {
    final ListenerList listeners = new ListenerList();

    public abstract Object evaluate();

    public SymbolTypeSet transform(SymbolTypeSet returnType) {
        // By default the requested type passes through unchanged.
        return returnType;
    }

    /**
     * Returns a set holding only the value's actual kind. Throws PatternTypeException if the kind
     * is unknown or not in set, with name prefixing the message.
     */
    SymbolTypeSet checkType(String name, Object value, SymbolTypeSet set) {
        ValueKind kind = SymbolBase.kindOf(value);
        if (kind == null)
            throw new PatternTypeException(name + " the type of " + value +
                    " is not recognized: " + value.getClass());
        if (!set.contains(kind))
            throw new PatternTypeException(name + " has unallowed type: " + kind + " for value: " + value +
                    "  but allowed types are: " + set);
        return new SymbolTypeSet(kind);
    }

    /**
     * This predict whether it makes sense to cache the value of this node.
     */
    boolean isCacheable() { return true;}

    /**
     * True if this node's value is part of an output row; a node without a value is not bound.
     */
    boolean isBound() { return isCacheable(); }

    /**
     * Called after the node list is built to allow one-off initialization
     */
    void onAttach(VisitorNodeList nodes) {}

    // Callback implementation
    public void fire() {
        // does nothing by default
    }

    /**
     * Notifies registered callbacks. fire() on this node does nothing unless overridden, so a
     * notification is not forwarded by default.
     */
    void fireListeners() {
        listeners.fire();
    }

    public void addListener(Callback callback) {
        listeners.addListener(callback);
    }
}
