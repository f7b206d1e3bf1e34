package com.dorsavo.patternquery;

/**
 * A labelled scope whose value, constness and types come from its binding.
 */
class NamedPath extends OutputScope {
    private final String label;

    NamedPath(final String label, final OutputScope parent, final int depth) {
        super(parent, depth);
        this.label = label;
    }

    String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // For example, label "x" at depth 2 prints "[x:2]".
        return "[" + label + ":" + getDepth() + "]";
    }

    /**
     * Value, constness and types all come from the binding, so a NamedPath reports whatever its
     * binding reports.
     */
    @Override
    public Object evaluate() {
        // delegate to binding
        return getBinding().evaluate();
    }

    @Override
    public boolean isConstant() {
        // delegate to binding
        return getBinding().isConstant();
    }

    @Override
    public SymbolTypeSet transform(final SymbolTypeSet resultTypes) {
        // delegate to binding
        return getBinding().transform(resultTypes);
    }

}
