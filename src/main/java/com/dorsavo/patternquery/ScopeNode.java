package com.dorsavo.patternquery;

import com.dorsavo.Cu;
import com.dorsavo.map.db.DorsaVoMap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A node in the scope tree. Its chain of parents indicates its scope:
 * the symbols in scope at that node. It keeps an ordered list of
 * child nodes, an optional next node and an optional store.
 */
abstract class ScopeNode extends VisitorNode implements Iterable<ScopeNode> {
	private final ScopeNode parent;
    private final int position;
    private final TreeNode node;
    private ScopeNode next;
    private final ArrayList<ScopeNode> children = new ArrayList<ScopeNode>();
    private DorsaVoMap<Object, Object> store;
    private boolean enabled = true;

    /**
     * position is stored as given. Children are added later with addChild, in the order they
     * should be visited.
     */
    ScopeNode(int position, ScopeNode parent, TreeNode node) {
        this.parent = parent;
        this.position = position;
        this.node = node;
    }

    ScopeNode getParent() {return parent;}

    int getPosition() {return position;}

    void setNext(ScopeNode next) {this.next = next;}

    ScopeNode getNext() {return next;}

    void addChild(ScopeNode child) {children.add(child);}

    /**
     * The iterator is live over the children in insertion order.
     */
    @Override
    public Iterator<ScopeNode> iterator() {return children.iterator();}
    
    TreeNode getNode() {return node;}
    
    int childCount() {return children.size();}
    
    ScopeNode getChild(int i) {return children.get(i);}

    public DorsaVoMap<Object, Object> getStore() {return store;}

    public void setStore(DorsaVoMap<Object, Object> store) {this.store = store;}

	void setEnabled(boolean enabled) {this.enabled = enabled;}

	public boolean isEnabled() {return enabled;}

	 @Override public boolean isConstant() {return false;}

    abstract boolean isTerminal();

	// True if this node is enabled and is childless or has a terminal child
	boolean isActive() {
		int childCount = childCount();
       if (isEnabled() && childCount == 0) return true;
		for (int i = 0; i < childCount; i++) {
			ScopeNode child = getChild(i);
			if (child.isTerminal() && isEnabled()) return true;
		}
		return false;
	}
	
	/**
	 * By default every node matches. Subclasses narrow this by position.
	 */
	boolean matches(Cu cu, int position) {
		return true;
	}
	
	/**
	 * This only delegates upward, so some ancestor has to override it. A node without a parent
	 * cannot rely on this default.
	 */
	DorsaVoMap<Object, Object> getInheritedStore() {
		return getParent().getInheritedStore();
	}
}
