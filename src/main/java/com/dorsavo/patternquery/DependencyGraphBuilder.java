/*
 * Turns the pattern and its result tree into a dependency-ordered pattern tree. transform builds
 * four edge maps over the nodes: path chains, expression-to-variable orderings, placements of
 * result nodes and variable-to-result dependencies. LinearOrderer sorts the nodes from these maps,
 * PatternTreeBuilder rebuilds the tree from that order, and the outcome is stored through
 * setOuterMultiMap. Names go through the symbol table's dependencyMap, so each name also stands
 * for the names it expands to.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Orders the pattern's nodes by their dependencies and rebuilds the pattern
 * tree from that order.
 */
class DependencyGraphBuilder extends OuterMapper {

    @Override
    void transform(SymbolTable sv, NodeTree mvn, NodeTree results) {
        setOuters(new OuterMap(mvn));
        MultiMap<TreeNode, TreeNode> chainMap = buildChainMap(mvn);
        MultiMap<TreeNode, TreeNode> orderingMap = buildOrderingMap(mvn, sv);
        MultiMap<TreeNode, TreeNode> valueDependencyMap = buildPlacementMap(mvn,
                results, sv);
        MultiMap<TreeNode, TreeNode> dependencyMap = buildDependencyMap(mvn,
                results, sv);

        ArrayList<TreeNode> linear = new LinearOrderer(chainMap, orderingMap,
                dependencyMap, valueDependencyMap).linearize();
        // PatternTreeBuilder takes these maps by position, so its dependsOn receives the chain
        // map, its ordering receives the dependency map and its extra receives the placement map.
        MultiMap<TreeNode, TreeNode> dag = new PatternTreeBuilder(mvn, linear,
                chainMap, dependencyMap, valueDependencyMap).getResult();
        setOuterMultiMap(dag);
    }

    static MultiMap<TreeNode, TreeNode> buildOrderingMap(
            NodeTree pattern, SymbolTable sv) {
        MultiMap<TreeNode, TreeNode> result = new MultiMap<>();
        MultiMap<String, String> compoundMap = sv.dependencyMap();
        // create a map of variable usages
        MultiMap<String, TreeNode> variableMap = buildVariableMap(pattern);
        for (NodePath path : pattern.allPaths()) {
            // Put once per path, with null as the root's predecessor.
            result.put(pattern.getRoot(), null); // always an edge from root to
                                                 // first keypart
            for (TreeNode k : path) {
                if (k instanceof ExpressionReference) {
                    ExpressionReference e = (ExpressionReference) k;
                    Set<String> names = new HashSet<>();
                    e.getExpression().collectNames(names);
                    // The expression is keyed to every pattern usage of each name it reads, after
                    // those names are expanded through compoundMap.
                    result.putAll(k, variableMap.valuesOfAll(compoundMap
                            .valuesOfAll(names)));
                }
            }
        }
        return result;
    }

    static MultiMap<TreeNode, TreeNode> buildChainMap(NodeTree pattern) {
        MultiMap<TreeNode, TreeNode> result = new MultiMap<>();
        for (NodePath path : pattern.allPaths()) {
            result.put(pattern.getRoot(), null); // always an edge from root to
                                                 // first keypart
            TreeNode prev = null;
            for (TreeNode m : path) {
                // Each node maps to the node before it on the path, and the first node maps to
                // null.
                result.put(m, prev);
                prev = m;
            }
        }
        return result;
    }

    static MultiMap<TreeNode, TreeNode> buildDependencyMap(NodeTree pattern,
            NodeTree result, SymbolTable sv) {
        MultiMap<TreeNode, TreeNode> dependencyMap = new MultiMap<>();
        MultiMap<String, String> compoundMap = sv.dependencyMap();
        /*
         * maps pattern variable usages to the result nodes that depend on them
         */
        List<NodePath> kpaths = pattern.allPaths();
        for (NodePath rpath : result.allPaths()) {
            // Names used anywhere on the result path, widened to the names they depend on.
            Set<String> dependentNames = compoundMap.valuesOfAll(rpath
                    .collectAllNames());
            for (NodePath kpath : kpaths) {
                for (TreeNode n : kpath) {
                    if (n instanceof UniqueSymbol) {
                        if (dependentNames.contains(((UniqueSymbol) n)
                                .getName())) {
                            // Every usage of such a name, on any pattern path, is keyed to the
                            // result path's last node.
                            dependencyMap.put(n, rpath.last());
                        }
                    }
                }
            }
        }
        return dependencyMap;
    }

    /*
     * maps the last nodes of pattern paths to the result nodes whose names
     * they supply
     */
    static MultiMap<TreeNode, TreeNode> buildPlacementMap(NodeTree pattern,
            NodeTree result, SymbolTable sv) {
        MultiMap<TreeNode, TreeNode> placementMap = new MultiMap<>();
        MultiMap<String, String> compoundMap = sv.dependencyMap();
        for (NodePath vpath : result.allPaths()) {
            Set<String> dependentNames = compoundMap.valuesOfAll(vpath
                    .collectAllNames());
            Set<NodePath> patternPathSet = pattern.pathSet();
            // Only the result path's last node is placed, and its names must be covered by one
            // pattern path or by a combination of paths.
            attachNode(vpath.last(), dependentNames, patternPathSet,
                    placementMap);
        }
        return placementMap;
    }

    // Recursive algorithm to attach a node to the key paths that together
    // supply all of its names
    static boolean attachNode(TreeNode rp, Set<String> ruses,
            Set<NodePath> pathPermutations, MultiMap<TreeNode, TreeNode> dd) {
        // Example: ruses is {a,b}, path P1 supplies a and path P2 supplies b. For P1 the remainder
        // {b} is smaller, so the call recurses on {P2}, which covers b and records P2's last node,
        // and then P1's last node is recorded too. A path that supplies none of the needed names
        // leaves the remainder equal to ruses and is skipped. Each recursion drops one path. A
        // false result means nothing was recorded.
        boolean result_ = false;
        for (NodePath path : pathPermutations) {
            Set<String> uses = path.collectNames();
            Set<String> vminusu = new HashSet<>(ruses);
            vminusu.removeAll(uses);
            if (vminusu.isEmpty()) {
                result_ = true;
                dd.put(path.last(), rp);
            } else if (!ruses.equals(vminusu)) {
                Set<NodePath> submaps = new HashSet<>(pathPermutations);
                submaps.remove(path);
                if (!submaps.isEmpty() && attachNode(rp, vminusu, submaps, dd)) {
                    result_ = true;
                    dd.put(path.last(), rp);
                }
            }
        }
        return result_;
    }

    private static MultiMap<String, TreeNode> buildVariableMap(
            NodeTree pattern) {
        // Collects, under each name, every UniqueSymbol node that uses it on any pattern path.
        MultiMap<String, TreeNode> variableMap = new MultiMap<>();
        // Map each variable name to its usages in the pattern
        for (NodePath kpath : pattern.allPaths()) {
            for (TreeNode n : kpath) {
                if (n instanceof UniqueSymbol) {
                    variableMap.put(((UniqueSymbol) n).getName(), n);
                }
            }
        }
        return variableMap;
    }
}
