/*
 * Resolves a query symbol to a database root map. On attach it registers its definition in the
 * shared RootMaps under the component name, and the first getStore call fetches that map back and
 * caches it. isTerminal puts the map into the node's store, and getInheritedStore hands the cached
 * field to children, so children see null until getStore has run.
 */
package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

/**
 * Evaluates a symbol refering to a database root map.
 */
class DbRootReference extends KeyLookupNode {
    /**
     * Supplies the name that getDbName returns and that toString prints.
     */
    private final RootMapSymbol definition;
    RootMaps rootMaps;
    /**
     * Cached by getStore; null until the first successful lookup.
     */
    private DorsaVoMap<Object, Object> rootMap;

    DbRootReference(final SymbolBase symbol, final int offset, final ScopeNode parent, final UniqueSymbol key, final RootMapSymbol definition, final RootMaps rootMaps) {
        super(symbol, offset, key, parent);
        this.definition = definition;
        this.rootMaps = rootMaps;
    }

    /**
     * @return the dbName
     */
    String getDbName() {
        return definition.getName();
    }

    @Override
    void onAttach(final VisitorNodeList nodeList) {
        // Registration must happen at attach time, before any getStore call; otherwise the lookup
        // finds no map for this component name.
        rootMaps.setSymbolRootMapId(getComponentName(), definition);
    }

    @Override
    public DorsaVoMap<Object, Object> getStore() {
        // A missing map throws at first use instead of leaving the store null; once found, the map
        // is reused without asking RootMaps again.
        if (rootMap == null) {
            rootMap = rootMaps.getSymbolRootMap(getComponentName());
            if (rootMap == null) {
                throw new RuntimeException("No rootMap was provided for '" + getComponentName() + "' '" + getDbName() + "'");
            }
        }
        return rootMap;
    }

    @Override
    boolean isTerminal() {
        // Calling getStore here also fills the cache that getInheritedStore returns.
        setStore(getStore());
        return isActive();
    }

    @Override
    DorsaVoMap<Object, Object> getInheritedStore() {
        return rootMap;
    }

    @Override
    public String toString() {
        final String dbName = getDbName();
        // A null name from the definition selects the plain root form of the description.
        if (dbName != null) {
            return "(db \"" + getComponentName() + "\" \"" + dbName + "\":" + getPosition() + ")";
        } else {
            return "(root \"" + getComponentName() + "\":" + getPosition() + ")";
        }
    }

    @Override
    public Object evaluate() {
        return null; /* not relevant */
    }

    @Override
    public boolean isConstant() {
        return true;
    }
}
