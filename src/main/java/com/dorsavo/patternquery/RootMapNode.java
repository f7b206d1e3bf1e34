package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

/**
 * A RootMapNode represents a root map.
 */
class RootMapNode extends NamedPath
{
    private RootMaps rootMaps;
    private final RootMapSymbol symbol;
    private DorsaVoMap<Object, Object> cachedMap;

    RootMapNode(String label, OutputScope scope, int position, RootMapSymbol symbol, RootMaps rootMaps)
    {
        super(label, scope, position);
        this.symbol = symbol;
        this.rootMaps = rootMaps;
    }

    String getName() 
    {
        return symbol.getName();
    }

    /**
     * A root map node has no value; this always throws a RuntimeException.
     */
    @Override
    public Object evaluate()
    {
        throw new RuntimeException("getValue of a  root map node");
    }

    @Override
    boolean isCacheable()
    {
        // A root map node has no value to cache, since evaluate always throws.
        return false;
    }

    /**
     * Registers this node's symbol under its label in the RootMaps.
     */
    @Override
    void onAttach(VisitorNodeList list)
    {
        // The label registered here is the one getStore later looks up.
        rootMaps.setSymbolRootMapId(getLabel(), symbol);
    }

    /**
     * Fetch the root map for the label of this node.
     * We cache it after the first call to  this method.
     */
    @Override
    public DorsaVoMap<Object, Object> getStore()
    {
        if (cachedMap == null)
        {
            cachedMap = rootMaps.getSymbolRootMap(getLabel());
            // A missing map throws and is not cached, so a later call looks it up again.
            if (cachedMap == null) throw new RuntimeException("No rootMap was provided for '" + getLabel()
                    + "' '" + getName() + "'");
        }
        return cachedMap;
    }

    @Override
    public String toString()
    {
        String dbName = getName();
        // A non-null name means a DATABASE symbol, by the RootMapSymbol invariant, so it prints as
        // a db entry.
        if (dbName != null) return "[db: \"" + getLabel() + "\" \"" + dbName + "\":" + getDepth() + "]";
        return "[root: \"" + getLabel() + "\":" + getDepth() + "]";
    }
}
