/*
 * Holds a compiled query as a flat, ordered list of VisitorNodes, with the RootPattern at index 0.
 * It also holds the output map and the insert/delete modes that run installs. QueryCompiler fills
 * the list through createNode and createFinisher, and findNodeFor and findParameterNode look up
 * nodes that are already present. run installs the store, modes and output map and then starts the
 * root. checkOrder and checkDepths verify that references between nodes respect list order and
 * depth.
 */
package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This represents a list of VisitorNodes. The first node is the RootPattern.
 */

class VisitorNodeList implements Iterable<VisitorNode>
{
    /**
     * Order matters: checkOrder expects each node's parent, next and outer references to come
     * earlier in the list and its children to come later.
     */
    private ArrayList<VisitorNode> nodes = new ArrayList();

    void addNode(VisitorNode node)
    {
        nodes.add(node);
    }

    VisitorNode getNode(int pos){
        return nodes.get(pos);
    }

    int size()
    {
        return nodes.size();
    }

    /**
     * Output map; null until run or setMap sets it.
     */
    DorsaVoMap<Object,Object> map;
    DorsaVoMap<Object,Object> getMap(){ return map; }
    void setMap(DorsaVoMap<Object,Object> map){ this.map = map; }

    /**
     * These defaults hold until run overwrites both with the caller's modes.
     */
    InsertDeleteMode deleteMode = InsertDeleteMode.NONE;
    InsertDeleteMode insertMode = InsertDeleteMode.INSERT;

    InsertDeleteMode getInsertMode(){ return insertMode; }
    void setInsertMode(InsertDeleteMode insertMode){ this.insertMode = insertMode; }

    InsertDeleteMode getDeleteMode(){ return deleteMode; }
    void setDeleteMode(InsertDeleteMode deleteMode){ this.deleteMode = deleteMode; }

    // Return an iterator for this list of VisitorNodes from first to last.

    public Iterator<VisitorNode> iterator(){
        return nodes.iterator();
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (VisitorNode vn : this)
            buf.append(vn.toString()).append(' ');
        return buf.toString();
    }

    public String describeTree(){
        StringBuffer buf = new StringBuffer("[");
        // Assumes index 0 holds a ScopeNode; on an empty list getNode throws.
        appendTree((ScopeNode) getNode(0), buf);
        return buf.append("]").toString();
    }

    private void appendTree(ScopeNode node, StringBuffer buf){
        // Each scope prints as < plus its text, then its children in the same form, then >. A root
        // R with one leaf A gives [<R <A > >].
        buf.append("<").append(node.toString()).append(" ");
        if(node instanceof ScopeNode){
            ScopeNode scope = node;
            java.util.Iterator<ScopeNode> children = scope.iterator();
            while(children.hasNext()){
                node = children.next();
                appendTree(node, buf);
                buf.append(' ');
            }
        }
        buf.append(">");
    }

    /**
     * This sets the store of the root node and the modes and output map
     * of this list, then runs the root node.
     */

    public void run(DorsaVoMap<Object,Object> map, DorsaVoMap<Object,Object> outputMap, InsertDeleteMode outerDeleteMode, InsertDeleteMode outerInsertMode, DorsaVoMap<Object,Object> baseMap){
        // Only emptiness is checked; index 0 is then cast to RootPattern.
        if (nodes.size() == 0)
            throw new RuntimeException("Root VisitorNode missing");

        RootPattern node = (RootPattern) getNode(0);
        node.setStore(map);

        // The modes and the output map are set before the root is started, so they are in place
        // for the whole run.
        setDeleteMode(outerDeleteMode);
        setInsertMode(outerInsertMode);
        setMap(outputMap);

        node.isTerminal();    // ignore return value
    }

    RootPattern getRootNode(){
        return (RootPattern) getNode(0);
    }

    /**
     * This creates a ScopeNode for a TreeNode of the input pattern.
     */

    ScopeNode createNode(
        TreeNode node, int position, ScopeNode parent, KeyLookupNode keyInverse,
        SymbolDefinitions inputBindings,
        boolean smallResults,
        SymbolTable outputContext,
        ExpressionSet evalState)
    {
        // Dispatch depends on the class of the pattern node: literals, expression references and
        // unique symbols each get their own node type, and anything else throws.
        if (node instanceof LiteralTerm)
            return new LiteralVisitorNode(((LiteralTerm) node).getValue(), position, parent, node);

        if (node instanceof ExpressionReference) {
            ExpressionReference er = (ExpressionReference) node;
            AbstractExpression ae = er.getExpression();
            return new ReactiveScopeNode(position, parent, er, ae);
        }

        if (node instanceof UniqueSymbol) {
            UniqueSymbol u = (UniqueSymbol) node;
            SymbolBase b = outputContext.lookup(u.getName());
            // A non-null keyInverse from the caller's registry lookup produces a
            // DuplicateValueNode tied to that lookup node. Otherwise the symbol's definition
            // creates the node.
            if (keyInverse != null)
                return new DuplicateValueNode(b, position, parent, u, keyInverse);
            else
                return b.createNode(u, position, parent, smallResults);
        }
        throw new RuntimeException("bad patternNode");
    }

    /**
     * This builds the chain of output nodes for an output path and
     * appends an OutputNode that finishes it.
     */

    OutputNode createFinisher(
        NodePath inner, NodePath output,
        ScopeNode outerF, SymbolDefinitions outputContext, boolean string)
    {
        // lastNode and depth track the chain, so each new node gets the previous node as parent
        // and the next depth. An output path a/b/c yields depths 0, 1 and 2 with parents null, a
        // and b.
        OutputScope lastNode = null;
        int depth = 0;

        for (TreeNode node : output)
        {
            OutputScope boundNode;
            if (node instanceof ExpressionReference) {
                AbstractExpression e = ((ExpressionReference) node).getExpression();
                boundNode = new WrappedExpression(e, lastNode, depth++);
                addNode(boundNode);
            } else if (node instanceof UniqueSymbol) {
                String name = ((UniqueSymbol) node).getName();
                String type = outputContext.getKind(((UniqueSymbol) node).getName());
                // Database-kind symbols resolve through the root maps. depth is advanced here
                // because createNamedNode works out its own depth from lastNode.
                if (outputContext.databaseKinds().contains(type)) {
                    boundNode = createNamedNode((UniqueSymbol) node, lastNode, outputContext, type);
                    addNode(boundNode);
                    depth++;
                } else {
                    KeyLookupNode parameterNode = null;
                    // When string is true, the binding comes from the first KeyLookupNode whose
                    // component name matches; findNamed is not used.
                    if (!string) {
                    // Here we find the node for the unique symbol on the *INPUT* side
                        parameterNode =
                                (KeyLookupNode) findNodeFor(inner.findNamed(name));
                    } else
                        parameterNode = findParameterNode(name);

                    NamedPath named = new NamedPath(name, lastNode, depth++);
                    addNode(named);
                    named.setBinding(parameterNode);
                    boundNode = named;
                }
            } else if (node instanceof LiteralTerm) {
                LiteralTerm term = (LiteralTerm) node;
                boundNode = new LiteralOutputNode(term.getValue(), lastNode, depth++);
                addNode(boundNode);
            } else if (node instanceof RootNode) {
                // ignore the root
                continue;
            } else
                throw new RuntimeException();

            lastNode = boundNode;
        }

        // The finisher's position is one past outerF's, and its depth is one past the last chain
        // node's. For a/b/c the finisher's depth is 3.
        OutputNode result = new OutputNode(outerF.getPosition() + 1, outerF, lastNode, lastNode.getDepth() + 1, this);
        addNode(result);
        return result;
    }

    /**
     * This constructs the output node for a symbol whose kind is one of
     * the database kinds, or returns null if no root map symbol resolves.
     */
    NamedPath createNamedNode(UniqueSymbol node, OutputScope outerNode, SymbolDefinitions outputContext, String namedNodeType)
    {
        String name = node.getName();

        RootMapSymbol rmSymbol = outputContext.resolveRoot(name, namedNodeType);

        if (rmSymbol != null) {
            // Without an outer node the count starts at -1, so the first node of a chain gets
            // depth 0.
            int depth = outerNode == null ? -1 : outerNode.getDepth();
            return new RootMapNode(name, outerNode, depth + 1, rmSymbol, outputContext.getRootMaps());
        } else
            return null;
    }

    // Return the node in the list representing the corresponding TreeNode.
    ScopeNode findNodeFor(TreeNode mirrorNode) {
        // Linear scan by identity that returns the first scope built for that exact TreeNode, or
        // null.
        for (VisitorNode o : this)
            if (o instanceof ScopeNode) {
                ScopeNode patNode = (ScopeNode) o;
                TreeNode pNode = patNode.getNode();
                // The pNode null check stops a null mirrorNode from matching a scope that has no
                // tree node.
                if (pNode != null && pNode == mirrorNode)
                    return patNode;
            }
        return null;
    }

    /**
     * Same search as findParameterNode, except that a null name returns null at once.
     */
    KeyLookupNode findParameter(String name) {
        if (name == null)
            return null;

        for (VisitorNode o : this)
            if (o instanceof KeyLookupNode) {
                KeyLookupNode parameterNode = (KeyLookupNode) o;
                if (parameterNode.getComponentName().equals(name))
                    return parameterNode;
            }
        return null;
    }

    KeyLookupNode findParameterNode(String name) {
        for (VisitorNode o : this)
            if (o instanceof KeyLookupNode) {
                KeyLookupNode parameterNode = (KeyLookupNode) o;
                if (parameterNode.getComponentName().equals(name))
                    return parameterNode;
            }
        return null;
    }

    /**
     * Builds downward links from the upward ones: each scope with a next is added as that node's
     * child, in list order.
     */
    void linkParents()
    {
        for (VisitorNode o : this)
            if (o instanceof ScopeNode) {
                ScopeNode pattern = (ScopeNode) o;
                ScopeNode outer = pattern.getNext();
                if (outer != null)
                    outer.addChild(pattern);
            }

    }

    // Assertion that the list is sorted properly
    void checkOrder(){
        // Throws at the first violation found: a node listed more than once, a scope whose next or
        // parent is at or after it, a child at or before it, or an output node whose parent or
        // bindings are at or after it or missing. The root is checked only for duplicates. Null
        // references map to index -1 and so always pass.
        for(VisitorNode node : this){
            int count = countOf(node);
            if(count > 1)
                throw new RuntimeException("multiple occurances of node in visitorNodeList: " + node + " count: " + count);
            if(node instanceof RootPattern) continue;
            int pos = indexOf(node);
            if(node instanceof ScopeNode){
                ScopeNode patternScope = (ScopeNode) node;
                ScopeNode next = patternScope.getNext();
                if(indexOf(next) >= pos)
                    throw new RuntimeException("parent reference reversed: node=" + node + " parent=" + next + " visitorNodeList=" + this);
                if(indexOf(patternScope.getParent()) >= pos)
                    throw new RuntimeException("Outer reference reversed");
                for(VisitorNode child : patternScope){
                    if(indexOf(child) <= pos)
                        throw new RuntimeException("Child referenced reversed");
                }
            }
            if(node instanceof OutputScope && indexOf(((OutputScope)node).getParent()) >= pos)
                throw new RuntimeException("Outer output reference reversed");
            if(node instanceof OutputNode){
                OutputScope finisherNode = ((OutputNode)node).getBindings();
                if(finisherNode == null)
                    throw new RuntimeException("finisher's outputVisitorNode is null");
                if(indexOf(finisherNode) >= pos)
                    throw new RuntimeException("Finisher Outer output reference reversed");
            }
        }
    }

    // Return the position of a node in the nodeList, -1 for null
    int indexOf(VisitorNode node){
        if(node == null) return -1;
        for(int i=0; i < size(); i++){
            if(getNode(i) == node) return i;
        }
        // A non-null node that is not in the list is an error, not -1.
        throw new RuntimeException();
    }

    int countOf(VisitorNode node){
        int count = 0;
        for(VisitorNode node2 : this){
            if(node2 == node) count += 1;
        }
        return count;
    }

    /**
     * A scope above position 0 must be exactly one position past its parent, and an output scope
     * above depth 0 exactly one depth past its parent, so a scope at 3 needs a parent at 2. build
     * calls this after tail marking.
     */
    void checkDepths(){
        for(VisitorNode node : this){
            if(node instanceof ScopeNode){
                ScopeNode scope = (ScopeNode)node;
                if(scope.getPosition() > 0 && (scope.getParent().getPosition() != (scope.getPosition() - 1)))
                    throw new RuntimeException("outerNode depth inconsistent");
            }
            if(node instanceof OutputScope){
                OutputScope scope = (OutputScope)node;
                int depth = scope.getDepth();
                if(depth > 0 && scope.getParent().getDepth() != (depth - 1))
                    throw new RuntimeException("outerOutputNode depth inconsistent");
            }
        }
    }
}
