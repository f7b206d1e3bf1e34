/*
 * Links a pattern and its output tree to their symbol definitions and compiles them with
 * QueryCompiler, using DependencyGraphBuilder to order the pattern.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/*
 *  Compiles a pattern together with its result tree
 */
class PatternCompiler {
    private final NodeTree pattern;
    private final NodeTree outputPattern;
    private final SymbolDefinitions context;

    public PatternCompiler(NodeTree pattern, NodeTree outputPattern, SymbolDefinitions context,
            boolean traceSwitch) {
        // The pattern is wrapped in a new NodeTree, while the output pattern is used as given.
        this.pattern = new NodeTree(pattern);
        this.outputPattern = outputPattern;
        this.context = context;
    }

    /*
     * Compile the pattern
     */
    VisitorNodeList build() throws SyntaxException {
        QueryCompiler c = new QueryCompiler(pattern, outputPattern, context);
        DependencyGraphBuilder builder = new DependencyGraphBuilder();
        return c.build(builder);
    }
}
