package com.dorsavo.patternquery;

/**
 * A special node representing a query matching the root entity.
 */
class RootNode extends TreeNode {

    @Override
    public boolean equals(final Object obj) {
        // Any two RootNode instances are equal, since they carry no state.
        return obj instanceof RootNode;
    }

    @Override
    public String label() {
        return "root";
    }

    @Override
    public String toString() {
        return "root";
    }

    @Override
    public TreeNode newInstance() {
        return new RootNode();
    }
}
