package com.dorsavo.patternquery;

/**
 * Holds the inner to outer node mappings used while converting between node trees.
 */
abstract class OuterMapper {
    /**
     * Both mappings stay null until a subclass sets them, normally from transform.
     */
    private MultiMap<TreeNode, TreeNode> outerMultiMap;
    private OuterMap outers;

	abstract void transform(SymbolTable symbolTable, NodeTree source, NodeTree target);

	/** The Map of inner -> outer nodes. */
	OuterMap getOuters() {return outers;}
	
	protected void setOuters(OuterMap outers) {
		this.outers = outers;
		System.out.println("Outers="+outers);
	}

	MultiMap<TreeNode, TreeNode> getOuterMultiMap() {return outerMultiMap;}
	
	protected void setOuterMultiMap(MultiMap<TreeNode, TreeNode> outers) {
		this.outerMultiMap = outers;
	}


    
}
