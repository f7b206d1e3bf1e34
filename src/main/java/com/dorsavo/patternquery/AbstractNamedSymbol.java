package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/**
 * A symbol that also records the kind string it was created with.
 */
abstract class AbstractNamedSymbol extends SymbolBase {
    private final String kind;

    /**
     * Building the base reads every symbol property and parses bound expressions, so a bad
     * expression surfaces here as a SyntaxException.
     */
    AbstractNamedSymbol(final String name, final SymbolDefinitions context, final ExpressionSet expressions, final String kind) throws SyntaxException {
        super(name, context, expressions);
        this.kind = kind;
    }
}
