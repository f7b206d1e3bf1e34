package com.dorsavo.patternquery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map a tree node to its parent, if any.
 */
class OuterMap implements Iterable<TreeNode> {
    /**
     * The root maps to null. getOuter therefore returns null both for the root and for a node that
     * was never indexed.
     */
    private final Map<TreeNode, TreeNode> outers = new HashMap<TreeNode, TreeNode>();

    /**
     * Construct by indexing every node of a node tree.
     */
    public OuterMap(NodeTree tree) {
    	put(tree.getRoot(), null);
    	indexDescendants(tree.getRoot());
    }

    /**
     * A node reached from two parents keeps whichever parent was indexed last.
     */
    private void indexDescendants(TreeNode node) {
    	for (TreeNode child : node) {
    		outers.put(child, node);
    		indexDescendants(child);
    	}
	}

    void put(TreeNode inner, TreeNode outer) {
    	outers.put(inner, outer);
    }
    
    public TreeNode getOuter(TreeNode inner) {return outers.get(inner);}
    
    /**
     * For each node in the given path, replace its outer by the mapping of its current outer.
     * Nodes whose outers are not in map are left as is. 
     * @param map containing mappings from old nodes to new nodes.
     * @param path containing the nodes to update.
     */
	public void resolveOuters(Map<TreeNode, TreeNode> map, NodePath path) {
		for (TreeNode inner : path) {
			TreeNode outer = map.get(getOuter(inner));
			if (outer != null) put(inner, outer);
		}
	}

	@Override
	public Iterator<TreeNode> iterator() {return outers.keySet().iterator();}
	
    @Override
    public String toString() {
        boolean first = true;
        StringBuffer sb = new StringBuffer("Outers[");
        for (TreeNode node : outers.keySet()) {
            if (!first) sb.append(",");
            first = false;
            TreeNode outer = outers.get(node);
            sb.append(node).append("=").append(outer);
        }
        sb.append("]");
        return sb.toString();
    }
}
