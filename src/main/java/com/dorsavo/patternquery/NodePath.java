/*
 * Holds an ordered list of tree nodes, root first, and answers questions about it: which symbol
 * names it passes through, which expression references it holds, and how far it agrees with
 * another path. Equality compares nodes by identity, position by position, which lets paths be
 * gathered into hash sets such as NodeTree.pathSet.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/** 
 * Represent a path of nodes in the tree, from the root down through the intermediate
 * nodes.
 */
class NodePath implements Iterable<TreeNode> {
    private final ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();

    /** Default constructor - yields empty list. */
    NodePath() {
    }

    /** Copy constructor. */
    NodePath(NodePath steps) {
        // Shallow copy: the new path shares the same node objects, but later add or removeLast
        // calls on either path do not affect the other.
        nodes.addAll(steps.nodes);
    }

    public int size() {
        return nodes.size();
    }

    public TreeNode getNode(int ix) {
        return nodes.get(ix);
    }

    public void add(TreeNode node) {
        nodes.add(node);
    }

    public void insert(int ix, TreeNode node) {
        nodes.add(ix, node);
    }

    /**
     * Walks from the last node toward the root, detaching each node from its predecessor while it
     * is a leaf. Once the last leaf goes, its parent may become a leaf and be detached in turn,
     * pruning the dead-end branch from the tree. The path's own list is left unchanged, and paths
     * of zero or one node do nothing.
     */
    public void removeTrailingLeaves() {
        TreeNode leaf = last();
        for (int i = nodes.size() - 2; i >= 0; --i) {
            TreeNode from = nodes.get(i);
            if (leaf.isLeaf()) from.removeChild(leaf);
            leaf = from;
        }
    }
    
    public void removeLast() {
        if (nodes.size() > 0) nodes.remove(nodes.size() - 1);
    }

    HashSet<String> collectNames() {
        HashSet<String> result = new HashSet<String>();
        for (TreeNode node : this) {
            if (node instanceof UniqueSymbol) result.add(((UniqueSymbol) node).getName());
        }
        return result;
    }

    /**
     * Unlike collectNames, this also gathers the names held by expression references along the
     * path.
     */
    HashSet<String> collectAllNames() {
        HashSet<String> names = new HashSet<String>();
        for (TreeNode node : this) {
            if (node instanceof UniqueSymbol) names.add(((UniqueSymbol) node).getName());
            else if (node instanceof ExpressionReference) {
                ExpressionReference ref = (ExpressionReference) node;
                ref.collectNames(names);
            }
        }
        return names;
    }

    ArrayList<ExpressionReference> getReferences() {
        ArrayList<ExpressionReference> result = new ArrayList<ExpressionReference>();
        for (TreeNode node : this) {
            if (node instanceof ExpressionReference) result.add((ExpressionReference) node);
        }
        return result;
    }

    NodePath subPath(int startIx) {
        NodePath path = new NodePath();
        for (int i = startIx; i < size(); ++i) path.add(getNode(i));
        return path;
    }

    int countNamed() {
        int count = 0;
        for (TreeNode node : this) {
            if (node instanceof UniqueSymbol) count++;
        }
        return count;
    }

    /**
     * Counts the leading positions where both paths hold the very same node, so (R,A,B) against
     * (R,A,C) gives 2.
     */
    public int commonPrefixLength(NodePath other) {
        int ix = 0;
        while (ix < size() && ix < other.size() && getNode(ix) == other.getNode(ix)) ix++;
        return ix;
    }

    public TreeNode last() {
        if (nodes.isEmpty()) return null;
        else return nodes.get(nodes.size() - 1);
    }

    /**
     * Returns the first match counted from the root end, or null when there is none.
     */
    UniqueSymbol findNamed(String name) {
        for (TreeNode node : this) {
            if (node instanceof UniqueSymbol && ((UniqueSymbol) node).getName().equals(name)) return ((UniqueSymbol) node);
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof NodePath)) return false;
        NodePath other = (NodePath) object;
        if (size() != other.size()) return false;

        // Paths are compared node by node, by identity
        return commonPrefixLength(other) == size();
    }

    @Override
    public int hashCode() {
        int value = 0;
        // Combines node hashes in order with the factor 31, so the same nodes in another order
        // usually hash differently.
        for (int i = 0; i < size(); ++i) {
            TreeNode node = getNode(i);
            value = 31 * value + node.hashCode();
        }
        return value;
    }

    @Override
    public String toString() {
        boolean first = true;
        StringBuffer sb = new StringBuffer("(");
        for (TreeNode node : nodes) {
            if (!first) sb.append(",");
            first = false;
            sb.append(node);
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public Iterator<TreeNode> iterator() {
        return nodes.iterator();
    }
}
