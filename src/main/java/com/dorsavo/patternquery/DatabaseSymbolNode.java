package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/**
 * A DatabaseSymbol represents a match of a named database.
 */
class DatabaseSymbolNode extends AbstractNamedSymbol
{
    /**
     * For looking for symbols in SymbolTables.
     */
    final RootMapSymbol symbol;

    /**
     * @param name - the symbol name
     * @param expressions - an ExpressionSet
     */
    DatabaseSymbolNode(String name, SymbolDefinitions symbolTable, ExpressionSet expressions, String kind) throws SyntaxException
    {
        super(name, symbolTable, expressions, kind);
        // The root symbol is resolved once at construction and shared by every node that
        // createNode builds.
        symbol = symbolTable.resolveRoot(name, kind);
    }

    @Override
    KeyLookupNode createNode(UniqueSymbol leftKey, int rootIndex, ScopeNode scope, boolean leaf)
    {
        // The new reference sits one position deeper than its scope.
        return new DbRootReference(this, scope.getPosition() + 1, scope, leftKey, symbol, context.getRootMaps());
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet set)
    {
        // Always returns the EMPTY set
        return SymbolTypeSet.EMPTY;
    }
}
