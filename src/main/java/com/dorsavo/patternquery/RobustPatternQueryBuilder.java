/*
 * Checks that neither the input pattern nor the result pattern contains a reference, then prepares
 * a query compiler and a pattern optimizer for them. build passes the optimizer to the compiler to
 * produce the visitor list.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/**
 * Builds a query from an input pattern and a result pattern,
 * neither of which may contain expressions.
 */
class RobustPatternQueryBuilder {
    private final QueryCompiler compiledBody;
    private PatternQueryOptimizer optimizer;

    RobustPatternQueryBuilder(
            final NodeTree inputPattern,
            final NodeTree resultPattern,
            final SymbolDefinitions symbols
    ) throws SyntaxException {
        final NodeTree pattern = new NodeTree(inputPattern);
        // The reference checks run before the optimizer or compiler is created, so either
        // rejection throws before any compilation work.
        if (pattern.hasReference()) {
            throw new RuntimeException("The RobustPatternQueryBuilder cannot compile expressions in the pattern");
        }
        if (resultPattern.hasReference()) {
            throw new RuntimeException("The RobustPatternQueryBuilder cannot compile expressions in the result");
        }
        optimizer = new PatternQueryOptimizer(symbols);

        compiledBody = new QueryCompiler(pattern, resultPattern, symbols);
    }

    VisitorNodeList build() throws SyntaxException {
        // Each call to build passes the same optimizer instance, which keeps state from its last
        // transform.
        return compiledBody.build(optimizer);
    }
}
