/*
 * Owns a tree of nodes and derives views of it through recursive walks: root-to-leaf paths,
 * leaves, the route to a given node, and symbols found by name. buildFrom rewires the tree from a
 * parent-to-children multimap, after which every walk sees the new shape. Returned paths are
 * NodePath lists that start at the root.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A tree of {@link TreeNode}s under a single root.
 */
class NodeTree {
    private TreeNode root;

    NodeTree() {
        root = new RootNode();
    }
    
    public NodeTree(NodeTree toCopy) {
    	// Copies through newInstance at every level, so the copy shares no nodes with the source.
    	this.root = (RootNode) toCopy.root.deepCopy();
    }
    
    /**
     * Replaces the root with the map's first root, then rebuilds each node's children from the
     * map; a cycle in the map would recurse without end.
     */
    void buildFrom(MultiMap<TreeNode, TreeNode> map) {
    	root = map.firstRoot();
    	attachChildren(root, map);
    }
    
    private void attachChildren(TreeNode node, MultiMap<TreeNode, TreeNode> map) {
    	Set<TreeNode> children = map.valuesOf(node);
    	node.clearChildren(); // replace the node's children with those in the map
    	for (TreeNode child : children) {
    		node.addChild(child);
    		attachChildren(child, map);
    	}
    }
    
    public TreeNode getRoot() {return root;}
    
	public NodePath pathTo(TreeNode end) {
		NodePath path = new NodePath();
		boolean yes = findPath(root, end, path);
		// findPath prepends nodes as the recursion unwinds, so adding the root last at index 0
		// yields the sequence root to end.
		path.insert(0, root);
		// A null result means end is not among the root's descendants.
		if (yes) return path;
		else return null;
	}
	
	private boolean findPath(TreeNode node, TreeNode end, NodePath path) {
		for (TreeNode down : node) {
			if (down == end || findPath(down, end, path)) {
				path.insert(0, down);
				return true;
			}
		}
		return false;
	}

	public int countPaths() {
		return countPathsFrom(root);
	}
	
	private int countPathsFrom(TreeNode node) {
		// Each leaf closes exactly one root-to-leaf path, and a root with no children counts as 1.
		if (node.isLeaf()) return 1;
		int sum = 0;
    	for (TreeNode child : node) sum += countPathsFrom(child);
    	return sum;
	}

    public ArrayList<TreeNode> leaves() {
        ArrayList<TreeNode> leaves = new ArrayList<TreeNode>();
        collectLeaves(leaves, root);
        return leaves;
    }

    private void collectLeaves(ArrayList<TreeNode> leaves, TreeNode node) {
    	// The root itself is never collected, only its descendants.
    	for (TreeNode child : node) {
    		if (child.isLeaf()) leaves.add(child);
    		collectLeaves(leaves, child);
    	}
    }

    public HashSet<TreeNode> leafSet() {
    	return new HashSet<TreeNode>(leaves());
    }
    
	public Set<NodePath> pathSet() {
    	Set<NodePath> set = new HashSet<>();
    	for (NodePath path : allPaths()) set.add(path);
    	return set;
	}
    
    public ArrayList<NodePath> allPaths() {
        ArrayList<NodePath> allPaths = new ArrayList<NodePath>();
        NodePath steps = new NodePath();
        steps.add(root);
        collectPaths(allPaths, root, steps);
        return allPaths;
    }

    /**
     * steps is one shared buffer: each child is pushed, copied into the result when it is a leaf,
     * and popped after its subtree. For example, root→A→B plus root→C gives (root,A,B) and
     * (root,C).
     */
    private void collectPaths(ArrayList<NodePath> paths, TreeNode node, NodePath steps) {
    	for (TreeNode child : node) {
    		steps.add(child);
    		if (child.isLeaf()) paths.add(new NodePath(steps));
            collectPaths(paths, child, steps);
            steps.removeLast();
    	}
    }

    public ArrayList<UniqueSymbol> findNodes(String name) {
        ArrayList<UniqueSymbol> nodes = new ArrayList<UniqueSymbol>();
        collectNamed(name, nodes, root);
        return nodes;
    }

    private void collectNamed(String name, ArrayList<UniqueSymbol> nodes, TreeNode node) {
    	for (TreeNode child : node) {
    		if (child instanceof UniqueSymbol && ((UniqueSymbol) child).getName().equals(name)) nodes.add(((UniqueSymbol) child));
            collectNamed(name, nodes, child);
    	}
    }

    Set<String> allNames() {
        Set<String> names = new HashSet<String>();
        for (NodePath path : allPaths()) names.addAll(path.collectNames());
        return names;
    }

    boolean hasReference() {
    	for (NodePath path : allPaths()) {
    		for (TreeNode node : path) {
    			if (node instanceof ExpressionReference) return true;
    		}
    	}
    	return false;
    }

    @Override
    public String toString() {
        // Produces nested labels such as NodeTree(R (A (B)), (C)) for a root R whose children are
        // A (holding B) and C.
        StringBuffer sb = new StringBuffer("NodeTree");
        sb.append("(" + root.label() + " ");
        appendChildren(sb, root);
        sb.append(")");
        return sb.toString();
    }

    private void appendChildren(StringBuffer sb, TreeNode node) {
        boolean first = true;
        for (TreeNode child : node) {
            if (!first) sb.append(", ");
            first = false;
            sb.append("(").append(child.label());
            if (!child.isLeaf()) {
                sb.append(" ");
                appendChildren(sb, child);
            }
            sb.append(")");
        }
    }

}
