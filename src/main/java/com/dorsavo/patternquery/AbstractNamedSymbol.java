package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/**
 * A symbol that also records the kind string it was created with.
 */
abstract class AbstractNamedSymbol extends SymbolBase {
    private final String name2;

    /**
     * Building the base reads every symbol property and parses bound expressions, so a bad
     * expression surfaces here as a SyntaxException.
     */
    AbstractNamedSymbol(final String name, final SymbolDefinitions context, final ExpressionSet expressions, final String name2) throws SyntaxException {
        super(name, context, expressions);
        this.name2 = name2;
    }
}
