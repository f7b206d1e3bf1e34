package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/*
 *  Compiles a pattern together with its result tree
 */
class PatternCompiler {
    private final NodeTree pattern;
    private final NodeTree second;
    private final SymbolDefinitions context;

    public PatternCompiler(NodeTree k, NodeTree v, SymbolDefinitions z,
            boolean traceSwitch) {
        pattern = new NodeTree(k);
        second = v;
        context = z;
    }

    /*
     * Compile the pattern
     */
    VisitorNodeList build() throws SyntaxException {
        // Each call creates a new compiler and graph builder, so no graph state carries over
        // between builds.
        QueryCompiler c = new QueryCompiler(pattern, second, context);
        DependencyGraphBuilder builder = new DependencyGraphBuilder();
        return c.build(builder);
    }
}
