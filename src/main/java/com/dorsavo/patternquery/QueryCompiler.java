/*
 * Compiles an input pattern and an output pattern into a VisitorNodeList. build first fills the
 * shared symbol table and expression state from the bindings and both patterns. It then lets the
 * OuterMapper assign each input node an outer node and its attached output trees. Next it walks
 * the input tree depth-first, creating scope nodes and output chains. Finally it marks tails,
 * checks depths and calls onAttach on every node.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

/**
 * This compiles an input and an output pattern into a VisitorNodeList.
 */

class QueryCompiler
{
    private final NodeTree inputPattern, outputPattern;
    private final SymbolDefinitions bindings;
    private final SymbolTable context = new SymbolTable();
    private final ExpressionSet evalState = new ExpressionSet(true);

    private final VisitorNodeList nodeList = new VisitorNodeList();

    private OuterMap outers;
    private MultiMap<TreeNode,TreeNode> outerMultiMap;

    QueryCompiler(NodeTree inputPattern, NodeTree outputPattern, SymbolDefinitions bindings)
        throws SyntaxException
    {
        this.inputPattern = inputPattern;
        this.outputPattern = outputPattern;
        this.bindings = bindings;
    }

    /**
     * This converts the patterns into a VisitorNodeList.
     */

    VisitorNodeList build(OuterMapper optimizer) throws SyntaxException
    {
        // initialize the query's symbol table from the bindings
        context.addAllSymbols(bindings, evalState);
        context.addSymbols(inputPattern, bindings, evalState);
        evalState.bindSymbols(inputPattern, false);
        evalState.bindSymbols(outputPattern, false);
        context.bindAllSymbols(evalState);
        evalState.accept(context);
        // Binding runs again after evalState.accept(context), so it reflects the context as accept
        // left it.
        context.bindAllSymbols(evalState);
        evalState.clearValues();
        context.initAll();

        optimizer.transform(context, inputPattern, outputPattern);
        outerMultiMap = optimizer.getOuterMultiMap();
        outers = optimizer.getOuters();

        RootPattern rootNode = new RootPattern(inputPattern.getRoot());
        nodeList.addNode(rootNode);
        // The root is added first so it sits at index 0, where run and getRootNode cast it back to
        // RootPattern.
        buildChildren(inputPattern.getRoot(), -1, new NodeRegistry(), (ScopeNode) rootNode);

        TailMatcher matcher = new TailMatcher(nodeList);
        matcher.markTails(inputPattern, outputPattern);
        nodeList.checkDepths();

        // allow each node to do any one-off initialization in the context of the list
        for(VisitorNode node : nodeList)
            node.onAttach(nodeList);

        return nodeList;
    }

    // Assumes outer nodes are already built and in place
    void buildChildren(TreeNode node, int lastPosition, NodeRegistry registry,
                               ScopeNode pos)
    {
        for (TreeNode coordinate : node) {
            TreeNode outer = outers.getOuter(coordinate);
            ScopeNode outerPattern = nodeList.findNodeFor(outer);
            // A node's position is one more than the position of its outer node, which is not
            // necessarily its tree parent. The outer node is passed to createNode as the parent,
            // and checkDepths later enforces that position rule.
            int position = outerPattern.getPosition();
            // The registry holds only the coordinates on the current path. A non-null result makes
            // createNode build a DuplicateValueNode for a unique symbol.
            KeyLookupNode inverse = registry.lookup(coordinate, nodeList);

            ScopeNode patNode = nodeList.createNode(coordinate, position + 1, outerPattern, inverse, bindings, false, context, evalState);
            nodeList.addNode(patNode);

            // Register before recursing and unregister after, so lookups made while building
            // descendants see exactly this node's ancestors.
            registry.register(coordinate);
            buildChildren(coordinate, position + 1, registry, patNode);
            registry.unregister(coordinate);
            patNode.setNext(pos);

            // build an output chain to all subnodes
            for (TreeNode outerTree : outerMultiMap.valuesOf(coordinate)) {
                NodePath path = outputPattern.pathTo(outerTree);
                NodePath currentNodePath = inputPattern.pathTo(coordinate);

                OutputNode next = nodeList.createFinisher(
                    currentNodePath, path, patNode, bindings, false);
                next.setNext(patNode);
                patNode = next;  // chain multiple outputs
            }
        }
    }

}
