package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Node of an arbitrary tree. It records its children in a mutable list.
 */

abstract class TreeNode implements Iterable<TreeNode> {
    /** current implementation is to use a mutable List */
    private final ArrayList<TreeNode> children = new ArrayList<TreeNode>();

    void addChild(TreeNode child) {children.add(child);}

    /**
     * Removes only the first occurrence found by equals.
     */
    void removeChild(TreeNode child) {children.remove(child);}

    void clearChildren() {children.clear();}

    /**
     * Callers get a copy, so changing it leaves this node's children untouched.
     */
    ArrayList<TreeNode> getChildren() {return new ArrayList<TreeNode>(children);}
    
    boolean isLeaf() {return children.isEmpty();}

    /**
     * The iterator is live. Adding or removing children during iteration throws
     * ConcurrentModificationException.
     */
    @Override public Iterator<TreeNode> iterator() {return children.iterator();}

    @Override
    public String toString() {
        return "Root[]";
    }

    /**
     * Rebuilds the whole subtree through newInstance. Only what newInstance copies carries over
     * from each node.
     */
    public TreeNode deepCopy() {
    	TreeNode copy = newInstance();
        for (TreeNode node : this) copy.addChild(node.deepCopy());
    	return copy;
    }
    
    /**
     * Create a new node of the same kind without children.
     */
    public abstract TreeNode newInstance();

    /**
     * Return a single string to represent the node.
     */
    public abstract String label();
    
}
